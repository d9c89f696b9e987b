/*
 * Handles a fetched icon that cannot be decoded. It resets the status line, re-enables the fetch
 * button, shows a toast and logs the failure.
 */
package top.evvivan.toapp

import android.widget.Toast
import top.evvivan.toapp.utils.AppLogger

/**
 * Runs on Main when an HTTP 200 body cannot be decoded into an image.
 */
internal fun CreateFragment.onFetchIconDecodeFailed() {
    tvStatus.text = getString(R.string.fetch_icon_failed)
    btnFetchIcon.isEnabled = true
    Toast.makeText(requireContext(), getString(R.string.fetch_icon_failed), Toast.LENGTH_SHORT).show()
    AppLogger.e(requireContext(), "CreateFragment", "图标解码失败")
}
