/*
 * Moves the icon chosen in the picker onto its page, clears the pending pair and then saves. The
 * screen calls it from an effect keyed on both pending values, so the reset it makes starts one
 * more run, which then does nothing.
 */
package top.evvivan.toapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import top.evvivan.toapp.OtherSettingsFragment.LinkItemState

internal fun applyPendingIcon(
    iconId: String?,
    iconPos: Int,
    linkItems: SnapshotStateList<LinkItemState>,
    pendingIconId: MutableState<String?>,
    pendingIconPosition: MutableState<Int?>,
    persistDraft: () -> Unit
) {
    // A null id or an out-of-range position is ignored and leaves the pending state set.
    if (iconId != null && iconPos >= 0 && iconPos < linkItems.size) {
        // The icon is a snapshot state on LinkItemState, so this page's icon row recomposes
        // without the list changing.
        linkItems[iconPos].icon = iconId
        pendingIconId.value = null
        // The position is reset to -1, not null.
        pendingIconPosition.value = -1
        // The screen passes its edited callback here, so the save happens only after
        // initialisation and also marks the screen as edited.
        persistDraft()
    }
}
