package top.evvivan.toapp

import androidx.compose.runtime.DisposableEffectResult

/**
 * Disposable effect class that clears exit callbacks when composable is disposed.
 */
internal class OtherSettingsScreenDisposeEffect(private val fragment: OtherSettingsFragment) : DisposableEffectResult {
    /**
     * Nulls all three exit hooks so the fragment keeps no callbacks from the disposed screen.
     */
    override fun dispose() {
        fragment.onExitSave = null
        fragment.onExitDiscard = null
        fragment.pendingExitAction = null
    }
}
