/*
 * Adapts the project save to a FlowCollector<Unit> so it can be passed straight to a flow's
 * collect. It is built once with every state holder and dependency the save needs. On each
 * emission it forwards all of them unchanged to saveProjectState.
 */
package top.evvivan.toapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.Mutex

import top.evvivan.toapp.data.db.dao.AppProjectDao

/**
 * This keeps references to the MutableState holders, not snapshots of their values, so a save sees
 * the values current at emit time rather than at construction.
 */
internal class ProjectStateCollector(
    private val saveMutex: Mutex,
    private val fragment: OtherSettingsFragment,
    private val linkItems: SnapshotStateList<OtherSettingsFragment.LinkItemState>,
    private val projectDao: AppProjectDao,
    private val initialConfig: OtherSettingsFragment.ConfigModel,
    private val appName: MutableState<String>,
    private val fallbackUrl: MutableState<String>,
    private val packageName: MutableState<String>,
    private val versionName: MutableState<String>,
    private val logoUri: MutableState<String?>,
    private val darkMode: MutableState<Boolean>,
    private val nonFullScreen: MutableState<Boolean>,
    private val disablePullToRefresh: MutableState<Boolean>,
    private val isLocalMode: MutableState<Boolean>,
    private val localEntryFile: MutableState<String?>,
    private val localIsSingleHtmlMode: MutableState<Boolean>,
    private val edgeToEdge: MutableState<Boolean>,
    private val currentProjectId: MutableState<Long>
) : FlowCollector<Unit> {
    /**
     * The Unit value carries no data and only means "save now". emit suspends until
     * saveProjectState returns, so the upstream collect cannot deliver the next emission before
     * then.
     */
    override suspend fun emit(value: Unit) {
        saveProjectState(
            saveMutex = saveMutex,
            fragment = fragment,
            linkItems = linkItems,
            projectDao = projectDao,
            initialConfig = initialConfig,
            appName = appName,
            fallbackUrl = fallbackUrl,
            packageName = packageName,
            versionName = versionName,
            logoUri = logoUri,
            darkMode = darkMode,
            nonFullScreen = nonFullScreen,
            disablePullToRefresh = disablePullToRefresh,
            isLocalMode = isLocalMode,
            localEntryFile = localEntryFile,
            localIsSingleHtmlMode = localIsSingleHtmlMode,
            edgeToEdge = edgeToEdge,
            currentProjectId = currentProjectId
        )
    }
}
