/*
 * Shows a long toast naming whichever of the package and version checks failed, with both messages
 * on separate lines when both fail.
 */
package top.evvivan.toapp

import android.content.Context
import android.widget.Toast

internal fun showValidationToast(packageValid: Boolean, versionValid: Boolean, context: Context) {
    val message = when {
        !packageValid && !versionValid ->
            "${context.getString(R.string.other_settings_info_package_error)}\n" +
                    context.getString(R.string.other_settings_info_version_error)
        // Past the first branch at least one check passed, so here only the package fails, and any
        // later case shows the version error.
        !packageValid ->
            context.getString(R.string.other_settings_info_package_error)
        else ->
            context.getString(R.string.other_settings_info_version_error)
    }
    Toast.makeText(context, message, Toast.LENGTH_LONG).show()
}
