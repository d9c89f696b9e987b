/*
 * Reports a generation exception. The fragment version puts the message in the status line and
 * re-enables the generate button. The private Context version clears a Compose isGenerating flag
 * and shows a toast. A null message becomes an empty string.
 */
package top.evvivan.toapp

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState

fun CreateFragment.showGenerateError(e: Exception) {
    tvStatus.text = getString(
        R.string.status_error_with_message,
        e.message ?: ""
    )
    btnGenerate.isEnabled = true
}

private fun Context.showGenerateError(
    e: Exception,
    isGenerating: MutableState<Boolean>
) {
    isGenerating.value = false
    Toast.makeText(this, getString(R.string.status_error_with_message, e.message ?: ""), Toast.LENGTH_SHORT).show()
}
