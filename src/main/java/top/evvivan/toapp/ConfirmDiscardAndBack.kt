/*
 * Runs the discard callback at once, or parks it in pendingExitAction while the exit dialog is
 * showing.
 */
package top.evvivan.toapp

internal fun confirmDiscardAndBack(
    fragment: OtherSettingsFragment,
    onDiscardAndBack: () -> Unit
) {
    if (!fragment.isAdded || fragment.parentFragmentManager.isStateSaved) return
    if (fragment.showExitDialog.value) {
        fragment.pendingExitAction = { onDiscardAndBack() }
    } else {
        onDiscardAndBack()
    }
}
