/*
 * Stops the generating state and shows a short toast saying the needed template is missing.
 */
package top.evvivan.toapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

internal fun Context.showMissingTemplateError(isGenerating: MutableState<Boolean>) {
    isGenerating.value = false
    Toast.makeText(this, getString(R.string.error_template_missing), Toast.LENGTH_SHORT).show()
}
