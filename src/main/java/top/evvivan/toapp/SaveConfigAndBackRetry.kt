/*
 * Reads the current zip URI, HTML URI and single-HTML flag and sends them with the config JSON and
 * id 0 to the save callback.
 */
package top.evvivan.toapp

import androidx.compose.runtime.MutableState

internal fun saveConfigAndBackRetry(
    fragment: OtherSettingsFragment,
    onSaveAndBack: (String, Long, String, String, Boolean) -> Unit,
    configJson: String,
    localZipUri: MutableState<String>,
    localHtmlUri: MutableState<String>,
    localIsSingleHtmlMode: MutableState<Boolean>
) {
    // Does nothing after detach or state saving, so no transaction runs late.
    if (!fragment.isAdded || fragment.parentFragmentManager.isStateSaved) return
    onSaveAndBack(
        configJson,
        0L,
        localZipUri.value,
        localHtmlUri.value,
        localIsSingleHtmlMode.value
    )
}
