/*
 * Opens the exit confirmation dialog when a request is raised and routes save and discard clicks
 * to the fragment's optional callbacks. On dismissal it clears the fragment's request flag and the
 * local showing flag, then runs any pending exit action once and clears it, so a later request can
 * open the dialog again.
 */
package top.evvivan.toapp

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import top.evvivan.toapp.ui.dialog.DialogHelper

// Shows the exit dialog once per request; the showing flag keeps it from being opened twice.
internal fun showExitDialogIfNeeded(
    context: Context,
    exitTitle: String,
    exitMessage: String,
    exitSave: String,
    exitDiscard: String,
    showExitDialog: MutableState<Boolean>,
    isDialogShowing: MutableState<Boolean>,
    fragment: OtherSettingsFragment
) {
    if (showExitDialog.value && !isDialogShowing.value) {
        // If neither the context nor the fragment yields a FragmentActivity, nothing is shown and
        // both flags stay unchanged.
        val fragmentActivity = context as? FragmentActivity ?: fragment.activity ?: return
        isDialogShowing.value = true
        DialogHelper.showAlertDialog(
            context = fragmentActivity,
            lifecycleOwner = fragmentActivity,
            title = exitTitle,
            message = exitMessage,
            primaryButtonText = exitSave,
            secondaryButtonText = exitDiscard,
            cancelable = true,
            onPrimaryClick = { fragment.onExitSave?.invoke() },
            onSecondaryClick = { fragment.onExitDiscard?.invoke() },
            onDismiss = {
                fragment.showExitDialog.value = false
                isDialogShowing.value = false
                fragment.pendingExitAction?.invoke()
                fragment.pendingExitAction = null
            }
        )
    }
}
