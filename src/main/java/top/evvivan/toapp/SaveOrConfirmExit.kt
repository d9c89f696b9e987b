/*
 * Leaves the settings screen by one of two paths. With shouldClearDraft, it wipes the create
 * draft, sends a clear-form result and saves an empty config. Otherwise it saves the real config
 * with the current project id. That save is deferred while the exit dialog is open.
 */
package top.evvivan.toapp

import android.content.Context
import android.os.Bundle
import androidx.compose.runtime.MutableState
import top.evvivan.toapp.utils.DraftConstants

internal fun saveOrConfirmExit(
    fragment: OtherSettingsFragment,
    shouldClearDraft: Boolean,
    context: Context,
    onSaveAndBack: (String, Long, String, String, Boolean) -> Unit,
    configJson: String,
    entrySource: String,
    localZipUri: MutableState<String>,
    localHtmlUri: MutableState<String>,
    localIsSingleHtmlMode: MutableState<Boolean>,
    currentProjectId: MutableState<Long>
) {
    // Same guard as the other exit helpers: no work once detached or state-saved.
    if (!fragment.isAdded || fragment.parentFragmentManager.isStateSaved) return
    if (shouldClearDraft) {
        fragment.suppressReturnConfigToCreate = true
        fragment.clearCreateDraft(context)
        // The clear-form result carries entrySource under the key entry_source for the listener of
        // RESULT_CLEAR_CREATE_FORM.
        fragment.parentFragmentManager.setFragmentResult(
            DraftConstants.RESULT_CLEAR_CREATE_FORM,
            Bundle().apply { putString("entry_source", entrySource) }
        )
        // Empty JSON and id 0 are sent here, while the URIs and mode flag still carry their
        // current values.
        onSaveAndBack(
            "",
            0L,
            localZipUri.value,
            localHtmlUri.value,
            localIsSingleHtmlMode.value
        )
    } else {
        if (fragment.showExitDialog.value) {
            // Defer the save until the exit dialog is dismissed; values are read when the action runs
            fragment.pendingExitAction = {
                onSaveAndBack(
                    configJson,
                    currentProjectId.value,
                    localZipUri.value,
                    localHtmlUri.value,
                    localIsSingleHtmlMode.value
                )
            }
        } else {
            onSaveAndBack(
                configJson,
                currentProjectId.value,
                localZipUri.value,
                localHtmlUri.value,
                localIsSingleHtmlMode.value
            )
        }
    }
}
