/*
 * Consumes save requests from a Channel<Unit> and runs one project save per debounced burst,
 * through a ProjectStateCollector built from the same state holders. The collect call suspends for
 * as long as the channel stays open and the calling coroutine is active. A burst of requests at 0,
 * 200 and 400 ms with nothing after yields a single save at about 900 ms.
 */
package top.evvivan.toapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex

import top.evvivan.toapp.data.db.dao.AppProjectDao

// Turns the save channel into a flow, debounces it by 500 ms and saves the project state for each request.
@OptIn(FlowPreview::class)
internal suspend fun collectProjectSaves(
    saveChannel: Channel<Unit>,
    saveMutex: Mutex,
    fragment: OtherSettingsFragment,
    linkItems: SnapshotStateList<OtherSettingsFragment.LinkItemState>,
    projectDao: AppProjectDao,
    initialConfig: OtherSettingsFragment.ConfigModel,
    appName: MutableState<String>,
    fallbackUrl: MutableState<String>,
    packageName: MutableState<String>,
    versionName: MutableState<String>,
    logoUri: MutableState<String?>,
    darkMode: MutableState<Boolean>,
    nonFullScreen: MutableState<Boolean>,
    disablePullToRefresh: MutableState<Boolean>,
    isLocalMode: MutableState<Boolean>,
    localEntryFile: MutableState<String?>,
    localIsSingleHtmlMode: MutableState<Boolean>,
    edgeToEdge: MutableState<Boolean>,
    currentProjectId: MutableState<Long>
) {
    // receiveAsFlow lets each queued Unit be taken by only one collector, and debounce keeps only
    // the last request of a burst. The holders themselves, not their values, go to the collector,
    // so each save reads whatever they hold when it runs.
    saveChannel.receiveAsFlow().debounce(500L).collect(
        ProjectStateCollector(
            saveMutex,
            fragment,
            linkItems,
            projectDao,
            initialConfig,
            appName,
            fallbackUrl,
            packageName,
            versionName,
            logoUri,
            darkMode,
            nonFullScreen,
            disablePullToRefresh,
            isLocalMode,
            localEntryFile,
            localIsSingleHtmlMode,
            edgeToEdge,
            currentProjectId
        )
    )
}
