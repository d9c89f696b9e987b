/*
 * Shows the app's log text in a scrolling view and lets the user reload, copy, share or clear it.
 * onCreateView binds the views, wires the back arrow, system back and four buttons to private
 * methods, then loads the log once before returning. Loading reads through AppLogger on the IO
 * dispatcher and writes the text on the main thread. Copying uses whatever text the view currently
 * shows, and sharing exports the log to a file and sends it through a FileProvider URI.
 */
package top.evvivan.toapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.io.File

import top.evvivan.toapp.ui.dialog.DialogHelper
import top.evvivan.toapp.utils.AppLogger
import top.evvivan.toapp.utils.EdgeToEdgeUtils

class AppLogFragment : Fragment() {

    private lateinit var tvLogContent: TextView
    private lateinit var scrollView: ScrollView

    private lateinit var btnRefresh: Button
    private lateinit var btnCopy: Button
    private lateinit var btnShare: Button
    private lateinit var btnClear: Button
    private lateinit var btnBack: ImageView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_app_log, container, false)

        EdgeToEdgeUtils.applyNavBarBottomPadding(view)

        tvLogContent = view.findViewById(R.id.tvLogContent)
        scrollView = view.findViewById(R.id.scrollView)

        btnRefresh = view.findViewById(R.id.btnRefresh)
        btnCopy = view.findViewById(R.id.btnCopy)
        btnShare = view.findViewById(R.id.btnShare)
        btnClear = view.findViewById(R.id.btnClear)
        btnBack = view.findViewById(R.id.btnBack)

        btnBack.setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // The callback is bound to viewLifecycleOwner, so it is removed when this view is
        // destroyed. While the view exists, it takes over system back and pops this fragment.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                parentFragmentManager.popBackStack()
            }
        })

        btnRefresh.setOnClickListener {
            loadLogs()
        }

        btnCopy.setOnClickListener {
            copyLogsToClipboard()
        }

        btnShare.setOnClickListener {
            shareLogs()
        }

        btnClear.setOnClickListener {
            clearLogs()
        }

        loadLogs()

        return view
    }

    private fun loadLogs() {
        // If the fragment is no longer attached, there is no context, so nothing is loaded.
        val ctx = context ?: return

        // Read the log file off the main thread, then show it on the main thread
        lifecycleScope.launch(Dispatchers.IO) {
            val logContent = AppLogger.getLogContent(ctx)

            withContext(Dispatchers.Main) {
                // This check skips the update if the view was destroyed during the read, so no
                // detached views are written to.
                if (view == null) return@withContext

                // When the logger returns null, the empty-log message is shown instead.
                tvLogContent.text = logContent ?: getString(R.string.log_empty)

                // Posting defers the scroll until the new text has been laid out, so FOCUS_DOWN
                // reaches the real end of the log.
                scrollView.post {
                    scrollView.fullScroll(View.FOCUS_DOWN)
                }
            }
        }
    }

    private fun copyLogsToClipboard() {
        val clipboard = requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // This copies the displayed text, which may be the empty or cleared message rather than
        // log lines.
        val clip = ClipData.newPlainText("App Logs", tvLogContent.text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(requireContext(), getString(R.string.log_copied), Toast.LENGTH_SHORT).show()
    }

    private fun shareLogs() {
        // Null from exportLogs means there is nothing to share. A path whose file is absent gets a
        // separate toast.
        val logPath = AppLogger.exportLogs(requireContext())
        if (logPath != null) {
            val file = File(logPath)
            if (file.exists()) {
                // The authority is the package name plus ".provider" and must match the
                // FileProvider declared for the app. Otherwise getUriForFile throws.
                val uri = FileProvider.getUriForFile(requireContext(), "${requireContext().packageName}.provider", file)
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // This gives the receiving app temporary read access to the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                startActivity(Intent.createChooser(shareIntent, getString(R.string.log_share_title)))
            } else {
                Toast.makeText(requireContext(), getString(R.string.log_file_missing), Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(requireContext(), getString(R.string.log_share_empty), Toast.LENGTH_SHORT).show()
        }
    }

    private fun clearLogs() {
        // The primary button cancels and does nothing. The danger button clears the stored logs
        // and replaces the text with the cleared message without reloading.
        DialogHelper.showAlertDialog(
            context = requireContext(),
            lifecycleOwner = viewLifecycleOwner,
            title = getString(R.string.log_clear_title),
            message = getString(R.string.log_clear_message),
            primaryButtonText = getString(R.string.log_clear_cancel),
            dangerButtonText = getString(R.string.log_clear_confirm),
            onPrimaryClick = {},
            onSecondaryClick = {
                AppLogger.clearLogs(requireContext())
                // 清空后显示"日志已清空"提示
                tvLogContent.text = getString(R.string.log_cleared)
                Toast.makeText(requireContext(), getString(R.string.log_cleared), Toast.LENGTH_SHORT).show()
            }
        )
    }
}
