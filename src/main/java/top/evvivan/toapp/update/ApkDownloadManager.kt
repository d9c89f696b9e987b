/*
 * Handles one system download at a time for an activity. downloadApk saves into the app's external
 * downloads folder, records the download id and target file, and registers a broadcast receiver
 * once. When the completion broadcast for that id arrives, onDownloadComplete checks the status.
 * It then either shows a failure toast or offers an install dialog whose button launches
 * apkInstallIntent for the saved file. Each new download overwrites downloadId and apkFile, so
 * only the latest one is acted on. The receiver stays registered with the activity until cleanup
 * runs.
 */
package top.evvivan.toapp.update

import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import top.evvivan.toapp.R
import top.evvivan.toapp.apkInstallIntent
import top.evvivan.toapp.ui.dialog.DialogHelper
import java.io.File

/**
 * Downloads an update APK through the system DownloadManager and, when it completes, asks to
 * install it. [cleanup] stops listening for the download.
 */
class ApkDownloadManager(private val activity: FragmentActivity) {
    private val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    /**
     * -1 means nothing has been enqueued yet; the value comes from enqueue and is replaced by each
     * later download.
     */
    private var downloadId = -1L
    private var apkFile: File? = null
    private var receiver: BroadcastReceiver? = null

    fun downloadApk(url: String, versionName: String) {
        // The file name carries the version: versionName 1.2.0 gives ToApp_1.2.0.apk.
        val file = File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ToApp_$versionName.apk")
        // Removes any earlier file with that name before the download writes to it.
        file.delete()
        apkFile = file
        val request = DownloadManager.Request(Uri.parse(url))
            .setTitle(activity.getString(R.string.app_name))
            .setDescription(activity.getString(R.string.update_downloading))
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationUri(Uri.fromFile(file))
        // onReceive compares this id with each completion broadcast to pick out this download.
        downloadId = downloadManager.enqueue(request)
        listen()
        Toast.makeText(activity, activity.getString(R.string.download_started), Toast.LENGTH_SHORT).show()
    }

    private fun listen() {
        // Registers at most once; later downloads reuse the same receiver, which always compares
        // against the current downloadId.
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // Completions of other downloads, including earlier ones from this class, are
                // ignored.
                if (intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L) == downloadId) onDownloadComplete()
            }
        }
        receiver = r
        ContextCompat.registerReceiver(activity, r, IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)
    }

    private fun onDownloadComplete() {
        // Completion is not success: the status column is read to tell the two apart. An empty
        // cursor, where moveToFirst is false, counts as a failure, and use closes the cursor
        // either way.
        val succeeded = downloadManager.query(DownloadManager.Query().setFilterById(downloadId)).use { c ->
            c.moveToFirst() && c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL
        }
        val file = apkFile
        // A finishing activity or a missing file reference also gets the failure toast rather than
        // the dialog.
        if (!succeeded || file == null || activity.isFinishing) {
            Toast.makeText(activity, activity.getString(R.string.update_download_failed), Toast.LENGTH_SHORT).show()
            return
        }
        DialogHelper.showAlertDialog(
            context = activity,
            lifecycleOwner = activity,
            title = activity.getString(R.string.update_download_complete),
            message = activity.getString(R.string.update_install_prompt),
            primaryButtonText = activity.getString(R.string.install),
            secondaryButtonText = activity.getString(R.string.update_later),
            onPrimaryClick = { activity.startActivity(apkInstallIntent(activity, file)) }
        )
    }


    fun cleanup() {
        // runCatching drops any exception from unregistering. receiver is cleared either way, so a
        // later downloadApk registers afresh.
        receiver?.let { runCatching { activity.unregisterReceiver(it) } }
        receiver = null
    }
}
