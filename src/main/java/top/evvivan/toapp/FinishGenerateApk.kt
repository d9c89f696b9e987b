/*
 * Ends an APK build: on success it saves the path, resets the form and installs the APK; on
 * failure it only sets a status message.
 */
package top.evvivan.toapp

import java.io.File

fun CreateFragment.finishGenerateApk(success: Boolean, outputFile: File) {
    if (success) {
        saveLastApkPath(outputFile.absolutePath)
        resetCreateStateAndUi()
        installApk(outputFile)
    } else {
        tvStatus.text = getString(R.string.generation_failed)
    }
    // Re-enabled after both outcomes, so another build can be started.
    btnGenerate.isEnabled = true
}
