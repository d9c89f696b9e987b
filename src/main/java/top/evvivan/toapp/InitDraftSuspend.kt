package top.evvivan.toapp

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import top.evvivan.toapp.OtherSettingsFragment.ConfigModel
import top.evvivan.toapp.OtherSettingsFragment.LinkItemState
import top.evvivan.toapp.data.db.dao.AppProjectDao
import top.evvivan.toapp.utils.PackageNameUtils

internal suspend fun initDraftSuspend(
    linkItems: SnapshotStateList<LinkItemState>,
    initialConfig: ConfigModel,
    persistDraft: () -> Unit,
    fallbackUrlDelegate: MutableState<String>,
    appNameDelegate: MutableState<String>,
    packageNameDelegate: MutableState<String>,
    versionNameDelegate: MutableState<String>,
    logoUriDelegate: MutableState<String?>,
    currentProjectIdDelegate: MutableState<Long>,
    localEntryFileDelegate: MutableState<String?>,
    projectDao: AppProjectDao,
    isInitializedDelegate: MutableState<Boolean>
) {
    // The list is cleared first so that running this again never duplicates links.
    linkItems.clear()
    // With no links, one home link is built from the fallback URL. A blank app name gives the
    // title "主页".
    if (initialConfig.links.isEmpty()) {
        val fallbackUrl = fallbackUrlDelegate.value
        val rawName = appNameDelegate.value
        val pageTitle = rawName.ifBlank { "主页" }
        linkItems.add(LinkItemState(url = fallbackUrl, title = pageTitle, icon = "home", desktopMode = false))
    } else {
        initialConfig.links.forEach { link ->
            linkItems.add(LinkItemState(url = link.url, title = link.title, icon = link.icon, desktopMode = link.desktopMode))
        }
    }

    packageNameDelegate.value = initialConfig.packageName
    // A blank version name keeps the current value.
    if (initialConfig.versionName.isNotBlank()) {
        versionNameDelegate.value = initialConfig.versionName
    }
    logoUriDelegate.value = initialConfig.logoUri

    // The database is read only for a saved project missing a logo or entry file. Values that are
    // already set are never overwritten.
    if (currentProjectIdDelegate.value != 0L &&
        (logoUriDelegate.value.isNullOrBlank() || localEntryFileDelegate.value.isNullOrBlank())
    ) {
        withContext(Dispatchers.IO) {
            projectDao.getProjectById(currentProjectIdDelegate.value)
        }?.let { project ->
            if (logoUriDelegate.value.isNullOrBlank()) {
                project.iconPath?.takeIf { it.isNotBlank() }?.let {
                    logoUriDelegate.value = it
                }
            }
            if (localEntryFileDelegate.value.isNullOrBlank()) {
                project.localEntryFile?.takeIf { it.isNotBlank() }?.let {
                    localEntryFileDelegate.value = it
                }
            }
        }
    }

    // A new package name is generated only when it is blank or still has the app's own prefix, so
    // a custom name is kept.
    if (appNameDelegate.value.isNotBlank() &&
        (packageNameDelegate.value.isBlank() || packageNameDelegate.value.startsWith("top.evvivan.toapp."))
    ) {
        packageNameDelegate.value = PackageNameUtils.generatePackageName(appNameDelegate.value)
    }
    // The draft is persisted before initialisation is flagged complete.
    persistDraft()
    isInitializedDelegate.value = true
}
