/*
 * Shows the HTML extraction failure status and enables Generate again.
 */
package top.evvivan.toapp

/**
 * The HTML could not be extracted; re-enabling Generate allows another attempt.
 */
internal fun CreateFragment.onGenerateApkHtmlExtractFailed() {
    tvStatus.text = getString(R.string.local_web_html_extract_failed)
    btnGenerate.isEnabled = true
}
