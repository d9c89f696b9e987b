/*
 * Aborts generation when the local web content is not found: it clears the generating flag, then
 * shows a short toast.
 */
package top.evvivan.toapp

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal fun showLocalWebNotFound(
    context: Context,
    isGenerating: MutableState<Boolean>
) {
    isGenerating.value = false
    Toast.makeText(
        context,
        context.getString(R.string.local_web_not_found),
        Toast.LENGTH_SHORT
    ).show()
}
