/*
 * Binds each AppInfo to a card. Name, time and the local-web badge come straight from the item.
 * The icon is decoded from logoUri at bind time, and the install and share buttons appear only
 * when the APK file exists on disk. Tap and long-press go to the callbacks that Home provides.
 * Install and share build system intents on the spot and turn any failure into a toast, so a
 * broken intent never leaves the adapter. updateData swaps the whole list and rebinds every row.
 */
package top.evvivan.toapp

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView

/**
 * Home's project cards: icon (the project's logo or a placeholder), name, time, a local-web badge,
 * and install / share for a project whose APK file exists. Tap and long-press go to the callbacks.
 */
class AppAdapter(
    private var items: List<AppInfo>,
    private val onItemClick: (AppInfo) -> Unit,
    private val onItemLongClick: (AppInfo) -> Unit
) : RecyclerView.Adapter<AppAdapter.ViewHolder>() {

    /**
     * Looks up the card's views once per holder, so binding only sets their values.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.ivAppIcon)
        val name: TextView = view.findViewById(R.id.tvAppName)
        val time: TextView = view.findViewById(R.id.tvAppDate)
        val badge: TextView = view.findViewById(R.id.tvSubtitle)
        val install: Button = view.findViewById(R.id.btnInstall)
        val share: Button = view.findViewById(R.id.btnShare)
    }

    /**
     * Nothing is diffed, so notifyDataSetChanged rebinds all visible rows even when only one item
     * changed.
     */
    fun updateData(newItems: List<AppInfo>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false))

    /**
     * Every view state and listener is set on each bind. A recycled holder therefore never keeps
     * the previous item's icon, visibility or callbacks.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context
        holder.name.text = item.name
        holder.time.text = item.time
        holder.badge.visibility = if (item.isLocalWeb) View.VISIBLE else View.GONE
        // Decoded on the main thread during binding. A null result from the loader falls back to
        // the placeholder below.
        val logo = item.logoUri?.let { loadBitmapFromUri(context, it) }
        // The placeholder must be set explicitly, or a recycled holder would keep the previous
        // item's bitmap.
        if (logo != null) holder.icon.setImageBitmap(logo) else holder.icon.setImageResource(R.drawable.ic_app_placeholder)

        // Existence is checked when the row binds. share checks it again at tap time before
        // building its intent.
        val apk = item.file?.takeIf { it.exists() }
        // Install and share are shown or hidden together.
        val actions = if (apk != null) View.VISIBLE else View.GONE
        holder.install.visibility = actions
        holder.share.visibility = actions
        holder.install.setOnClickListener { apk?.let { install(context, it) } }
        holder.share.setOnClickListener { share(context, item) }
        holder.itemView.setOnClickListener { onItemClick(item) }
        // Returning true consumes the long press, so the normal click does not also fire.
        holder.itemView.setOnLongClickListener { onItemLongClick(item); true }
    }

    /**
     * A failure such as no activity to handle the intent ends in a generic toast rather than a
     * crash.
     */
    private fun install(context: Context, apk: java.io.File) {
        try {
            context.startActivity(apkInstallIntent(context, apk))
        } catch (e: Exception) {
            Toast.makeText(context, context.getString(R.string.install_failed), Toast.LENGTH_SHORT).show()
        }
    }

    private fun share(context: Context, item: AppInfo) {
        val apk = item.file
        if (apk == null || !apk.exists()) {
            Toast.makeText(context, context.getString(R.string.share_apk_missing), Toast.LENGTH_SHORT).show()
            return
        }
        try {
            // The authority is the app's package name plus .provider. If no FileProvider is set up
            // for that authority or path, this throws and the catch shows the error message.
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.provider", apk)
            val send = Intent(Intent.ACTION_SEND)
                .setType("application/vnd.android.package-archive")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_apk_extra_text, item.name))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // NEW_TASK lets the chooser start even when the item view's context is not an
            // Activity.
            context.startActivity(Intent.createChooser(send, context.getString(R.string.share_chooser_title))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            Toast.makeText(context, context.getString(R.string.share_failed_with_message, e.message ?: ""), Toast.LENGTH_SHORT).show()
        }
    }
}
