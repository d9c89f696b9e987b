/*
 * Shows the missing-template status and re-enables Generate.
 */
package top.evvivan.toapp

/**
 * Generation stops here, and Generate is enabled again so the user can retry.
 */
internal fun CreateFragment.onGenerateApkTemplateMissing() {
    tvStatus.text = getString(R.string.error_template_missing)
    btnGenerate.isEnabled = true
}
