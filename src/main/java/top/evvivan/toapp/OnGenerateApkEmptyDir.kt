/*
 * Shows the empty-folder status and enables Generate again.
 */
package top.evvivan.toapp

/**
 * The extracted folder has no files; Generate is re-enabled for a retry.
 */
internal fun CreateFragment.onGenerateApkEmptyDir() {
    tvStatus.text = getString(R.string.local_web_empty_dir)
    btnGenerate.isEnabled = true
}
