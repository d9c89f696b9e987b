/*
 * Shows the extraction failure status and re-enables Generate.
 */
package top.evvivan.toapp

/**
 * Extraction failed; the status shows why and Generate becomes clickable again.
 */
internal fun CreateFragment.onGenerateApkExtractFailed() {
    tvStatus.text = getString(R.string.local_web_extract_failed)
    btnGenerate.isEnabled = true
}
