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
    _showExitDialog: MutableState<Boolean>,
    _isDialogShowing: MutableState<Boolean>,
    thisFragment: OtherSettingsFragment
) {
    // Only acts while an exit is requested and no dialog is already up. A repeat call during the
    // dialog's lifetime does nothing.
    if (_showExitDialog.value && !_isDialogShowing.value) {
        val fragmentActivity = context as? FragmentActivity ?: thisFragment.activity ?: return
        _isDialogShowing.value = true
        // onDismiss clears both flags, then runs the pending exit action once. The action is
        // nulled afterwards so a later dismissal cannot repeat it.
        DialogHelper.showAlertDialog(
            context = fragmentActivity,
            lifecycleOwner = fragmentActivity,
            title = exitTitle,
            message = exitMessage,
            primaryButtonText = exitSave,
            secondaryButtonText = exitDiscard,
            cancelable = true,
            onPrimaryClick = { thisFragment.onExitSave?.invoke() },
            onSecondaryClick = { thisFragment.onExitDiscard?.invoke() },
            onDismiss = {
                thisFragment._showExitDialog.value = false
                _isDialogShowing.value = false
                thisFragment.pendingExitAction?.invoke()
                thisFragment.pendingExitAction = null
            }
        )
    }
}
