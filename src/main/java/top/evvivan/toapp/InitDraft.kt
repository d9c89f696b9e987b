/*
 * Fills the settings screen's state in a fixed order: first the opening config, then the stored
 * project, then a derived package name, and last the ready flag. It is the first step of the
 * screen's first LaunchedEffect. Every value set before isInitialized is true does not count as a
 * user edit, because edited checks that flag.
 */
package top.evvivan.toapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.evvivan.toapp.OtherSettingsFragment.ConfigModel
import top.evvivan.toapp.OtherSettingsFragment.LinkItemState
import top.evvivan.toapp.data.db.dao.AppProjectDao
import top.evvivan.toapp.utils.PackageNameUtils

internal suspend fun initDraft(
    linkItems: SnapshotStateList<LinkItemState>,
    initialConfig: ConfigModel,
    persistDraft: () -> Unit,
    fallbackUrl: MutableState<String>,
    appName: MutableState<String>,
    packageName: MutableState<String>,
    versionName: MutableState<String>,
    logoUri: MutableState<String?>,
    currentProjectId: MutableState<Long>,
    localEntryFile: MutableState<String?>,
    projectDao: AppProjectDao,
    isInitialized: MutableState<Boolean>
) {
    // The list is cleared first so that running this again never duplicates links.
    linkItems.clear()
    // With no links, one home link is built from the fallback URL. A blank app name gives the
    // title "主页".
    if (initialConfig.links.isEmpty()) {
        val pageTitle = appName.value.ifBlank { "主页" }
        linkItems.add(LinkItemState(url = fallbackUrl.value, title = pageTitle, icon = "home", desktopMode = false))
    } else {
        // Config links are copied one to one, blank fields included, into observable LinkItemState
        // objects.
        initialConfig.links.forEach { link ->
            linkItems.add(LinkItemState(url = link.url, title = link.title, icon = link.icon, desktopMode = link.desktopMode))
        }
    }

    // Set unconditionally, so even a blank package name from the config replaces the current value
    // before the derivation below.
    packageName.value = initialConfig.packageName
    // A blank version name keeps the current value.
    if (initialConfig.versionName.isNotBlank()) {
        versionName.value = initialConfig.versionName
    }
    // Overwritten even with null. The database step below can then fill a missing logo.
    logoUri.value = initialConfig.logoUri

    // The database is read only for a saved project missing a logo or entry file. Values that are
    // already set are never overwritten.
    if (currentProjectId.value != 0L &&
        (logoUri.value.isNullOrBlank() || localEntryFile.value.isNullOrBlank())
    ) {
        // The lookup runs on IO and the assignments happen back on the calling context. A missing
        // project changes nothing.
        withContext(Dispatchers.IO) {
            projectDao.getProjectById(currentProjectId.value)
        }?.let { project ->
            if (logoUri.value.isNullOrBlank()) {
                project.iconPath?.takeIf { it.isNotBlank() }?.let {
                    logoUri.value = it
                }
            }
            if (localEntryFile.value.isNullOrBlank()) {
                project.localEntryFile?.takeIf { it.isNotBlank() }?.let {
                    localEntryFile.value = it
                }
            }
        }
    }

    // A new package name is generated only when it is blank or still has the app's own prefix, so
    // a custom name is kept.
    if (appName.value.isNotBlank() &&
        (packageName.value.isBlank() || packageName.value.startsWith("top.evvivan.toapp."))
    ) {
        // For example, app name Demo with a package name of top.evvivan.toapp.old is regenerated,
        // while com.example.demo is kept.
        packageName.value = PackageNameUtils.generatePackageName(appName.value)
    }
    // The draft is persisted before initialisation is flagged complete.
    persistDraft()
    // From here on, edited marks changes and saves them.
    isInitialized.value = true
}
