/*
 * Applies a fetched icon to the Create form. It shows the preview, saves the bitmap to a file,
 * records that file's URI in the draft and draft config, then re-enables the button.
 */
package top.evvivan.toapp

import android.graphics.Bitmap
import android.view.View
import top.evvivan.toapp.utils.AppLogger

/**
 * Runs the success steps in order: show the preview, save it, update the draft, then re-enable the
 * button.
 */
internal fun CreateFragment.onFetchIconSuccess(bitmap: Bitmap) {
    // Kept as a bitmap for the form's own later use, next to the saved file's URI.
    selectedIconBitmap = bitmap
    ivIcon.setImageBitmap(bitmap)
    ivIcon.visibility = View.VISIBLE
    llIconPlaceholder.visibility = View.GONE

    // The new file's URI must be assigned first so the draft saves this icon, not the previous
    // one.
    selectedIconUri = saveBitmapToFile(bitmap)
    saveDraftIconUri(selectedIconUri)
    // The draft config is rebuilt from the current URL and name fields together with the new icon
    // URI.
    updateDraftConfig(etUrl.text.toString(), etAppName.text.toString(), selectedIconUri)

    tvStatus.text = getString(R.string.fetch_icon_success)
    btnFetchIcon.isEnabled = true
    AppLogger.i(requireContext(), "CreateFragment", "图标获取成功")
}
