/*
 * Handles a non-200 HTTP reply. The user sees the generic failure status and toast, the button is
 * re-enabled, and the code is logged.
 */
package top.evvivan.toapp

import android.widget.Toast
import top.evvivan.toapp.utils.AppLogger

/**
 * Runs on Main for any non-200 code; the code goes to the log only.
 */
internal fun CreateFragment.onFetchIconHttpError(responseCode: Int) {
    tvStatus.text = getString(R.string.fetch_icon_failed)
    btnFetchIcon.isEnabled = true
    Toast.makeText(requireContext(), getString(R.string.fetch_icon_failed), Toast.LENGTH_SHORT).show()
    AppLogger.e(requireContext(), "CreateFragment", "HTTP错误: $responseCode")
}
