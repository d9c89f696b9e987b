/*
 * Hosts one project's settings screen as Compose inside a Fragment. The arguments give the project
 * id, entry source, opening config_json and any local zip or HTML URIs. ConfigModel turns that
 * JSON into the starting state, and OtherSettingsScreen keeps every field as remembered state.
 * Each edit goes through edited, which marks the screen dirty and sends a signal on a conflated
 * channel that a collector turns into database writes under saveMutex. The icon picker answers
 * through a fragment result that is applied as a pending icon. The Build tab runs APK generation
 * on IO behind a progress overlay.
 */
package top.evvivan.toapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject
import top.evvivan.toapp.data.db.AppDatabase
import top.evvivan.toapp.utils.ConfigJsonBuilder
import top.evvivan.toapp.utils.DraftConstants
import top.evvivan.toapp.utils.IconManager
import top.evvivan.toapp.utils.PackageNameUtils
import java.io.File

/**
 * Other settings of one project, as a Compose screen in a Fragment: app info, pages, display
 * options and the local source, and an APK build. Opened from Create (entry "create", with the
 * current form as config_json) or from a project on Home (entry [ENTRY_PROJECT_MANAGER]). Edits
 * autosave into Room; leaving returns the config to Create.
 */
class OtherSettingsFragment : Fragment() {

    /**
     * Compared against the entry_source argument. When that argument is missing, the screen treats
     * the entry as DraftConstants.ENTRY_SOURCE_CREATE.
     */
    companion object {
        /** Entry source of the Home project list. */
        const val ENTRY_PROJECT_MANAGER = "home"
    }

    /** The config this screen was opened with. */
    data class ConfigModel(
        val appName: String = "",
        val url: String = "",
        val packageName: String = "",
        val versionName: String = "",
        val logoUri: String? = null,
        val links: List<ConfigJsonBuilder.LinkItemInput> = emptyList(),
        val darkMode: Boolean = false,
        val nonFullScreen: Boolean = false,
        val disablePullToRefresh: Boolean = false,
        val edgeToEdge: Boolean = true,
        val isLocalMode: Boolean = false,
        val localEntryFile: String? = null,
        val localIsSingleHtmlMode: Boolean = false
    ) {
        /**
         * Keeps parsing next to the model, so every screen that reads config_json gets the same
         * defaults.
         */
        companion object {
            /**
             * Null or malformed input returns ConfigModel() instead of throwing, and any missing
             * key takes its default. For example, a config with sourceType local and links
             * [{"url":"a"}, 5] gives isLocalMode true and one link with url a, empty title and
             * icon, and desktopMode false. The 5 is dropped.
             */
            fun parse(json: String?): ConfigModel {
                val o = try { JSONObject(json ?: "") } catch (_: Exception) { return ConfigModel() }
                // mapNotNull skips array elements that are not objects. A missing or non-array
                // links value gives an empty list.
                val links = o.optJSONArray("links")?.let { arr ->
                    (0 until arr.length()).mapNotNull { arr.optJSONObject(it) }.map {
                        ConfigJsonBuilder.LinkItemInput(it.optString("url"), it.optString("title"), it.optString("icon"), it.optBoolean("desktopMode"))
                    }
                }.orEmpty()
                // logoUri and localEntryFile become null when blank. edgeToEdge is the only flag
                // that defaults to true, and local mode depends only on sourceType being exactly
                // local.
                return ConfigModel(
                    appName = o.optString("appName"),
                    url = o.optString("url"),
                    packageName = o.optString("packageName"),
                    versionName = o.optString("versionName"),
                    logoUri = o.optString("logoUri").ifBlank { null },
                    links = links,
                    darkMode = o.optBoolean("darkMode"),
                    nonFullScreen = o.optBoolean("nonFullScreen"),
                    disablePullToRefresh = o.optBoolean("disablePullToRefresh"),
                    edgeToEdge = o.optBoolean("edgeToEdge", true),
                    isLocalMode = o.optString("sourceType") == "local",
                    localEntryFile = o.optString("localEntryFile").ifBlank { null },
                    localIsSingleHtmlMode = o.optBoolean("localIsSingleHtmlMode")
                )
            }
        }
    }

    /** One page of the generated app; each field is observable, the icon is set by the icon picker. */
    class LinkItemState(url: String, title: String, icon: String, desktopMode: Boolean) {
        /**
         * Each property is its own snapshot state. Editing one page's field therefore recomposes
         * only what reads it, and changes made in place on an item are seen without replacing it
         * in linkItems.
         */
        var url by mutableStateOf(url)
        var title by mutableStateOf(title)
        var icon by mutableStateOf(icon)
        var desktopMode by mutableStateOf(desktopMode)
    }

    /**
     * Public so exit helpers outside this class can read and reset it. The LaunchedEffect keyed on
     * it in the screen reacts to every change.
     */
    val showExitDialog = mutableStateOf(false)
    /**
     * Set only through edited after initialisation, so loading the draft never counts. requestExit
     * shows the dialog only when this is true.
     */
    val hasUserEdited = mutableStateOf(false)
    var pendingExitAction: (() -> Unit)? = null
    /**
     * Assigned in the screen's DisposableEffect and null until the screen has composed. They
     * capture that composition's state holders.
     */
    var onExitSave: (() -> Unit)? = null
    var onExitDiscard: (() -> Unit)? = null
    /** Set when Create's form is cleared, so leaving does not hand the config back as well. */
    var suppressReturnConfigToCreate = false

    /**
     * Written by the picker's result listener and consumed by applyPendingIcon, which resets the
     * id to null and the position to -1 once it has applied them.
     */
    private val pendingIconId = mutableStateOf<String?>(null)
    private val pendingIconPosition = mutableStateOf<Int?>(-1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered in onCreate with this fragment as lifecycle owner, so the result reaches it
        // from the same parentFragmentManager that opens the picker. A bundle without a position
        // yields -1, which applyPendingIcon ignores.
        parentFragmentManager.setFragmentResultListener(DraftConstants.RESULT_ICON_PICKER, this) { _, bundle ->
            pendingIconId.value = bundle.getString(DraftConstants.RESULT_SELECTED_ICON_ID)
            pendingIconPosition.value = bundle.getInt(DraftConstants.RESULT_SELECTED_ICON_POSITION, -1)
        }
    }

    /**
     * A new ComposeView is made each time the view is created, and all editing state is remembered
     * inside its composition.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ComposeView(requireContext()).apply { setContent { OtherSettingsScreen() } }

    /**
     * linkItems are copied into LinkItemInput values at call time, so later edits do not change a
     * string already returned. Some names differ from the builder's: fallbackUrl is passed as url,
     * iconPath as logoUri, localEntryFile as entryFile and localSingleHtmlMode as
     * isSingleHtmlMode.
     */
    fun buildConfigJson(
        appName: String,
        fallbackUrl: String,
        linkItems: List<LinkItemState>,
        packageName: String,
        versionName: String,
        iconPath: String?,
        darkMode: Boolean,
        nonFullScreen: Boolean,
        disablePullToRefresh: Boolean,
        isLocalMode: Boolean,
        localEntryFile: String?,
        localSingleHtmlMode: Boolean,
        edgeToEdge: Boolean
    ): String = ConfigJsonBuilder.buildFullConfig(
        appName = appName,
        url = fallbackUrl,
        links = linkItems.map { ConfigJsonBuilder.LinkItemInput(it.url, it.title, it.icon, it.desktopMode) },
        packageName = packageName,
        versionName = versionName,
        logoUri = iconPath,
        darkMode = darkMode,
        nonFullScreen = nonFullScreen,
        disablePullToRefresh = disablePullToRefresh,
        isLocalMode = isLocalMode,
        entryFile = localEntryFile,
        isSingleHtmlMode = localSingleHtmlMode,
        edgeToEdge = edgeToEdge
    )

    /**
     * All draft keys live in one private preferences file that Create also reads.
     */
    private fun draftPrefs(context: Context) = context.getSharedPreferences(DraftConstants.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * apply writes in the background. A null uri removes the key.
     */
    fun saveDraftIconUri(context: Context, uri: String?) {
        draftPrefs(context).edit().putString(DraftConstants.KEY_ICON_URI, uri).apply()
    }

    fun saveLastApkPath(context: Context, path: String) {
        // Kept out of clearCreateDraft's list, so the last APK path survives a cleared form.
        draftPrefs(context).edit().putString(DraftConstants.KEY_LAST_APK, path).apply()
    }

    /** Clears the draft Create keeps in its preferences. */
    fun clearCreateDraft(context: Context) {
        // KEY_LAST_APK is not removed, and neither is any key not listed here.
        draftPrefs(context).edit()
            .remove(DraftConstants.KEY_NAME)
            .remove(DraftConstants.KEY_URL)
            .remove(DraftConstants.KEY_ICON_URI)
            .remove(DraftConstants.KEY_CONFIG_JSON)
            .remove(DraftConstants.KEY_LOCAL_ZIP_URI)
            .remove(DraftConstants.KEY_LOCAL_HTML_URI)
            .remove(DraftConstants.KEY_LOCAL_ENTRY_FILE)
            .remove(DraftConstants.KEY_LOCAL_ZIP_CACHE_PATH)
            .apply()
    }

    /** Deletes earlier logo files saved by this screen, before a new one is written. */
    fun cleanOldLogoFiles(context: Context) {
        // Matches logo_*.png files directly in filesDir, the pattern the logo picker below uses
        // for its names. A null listing deletes nothing.
        context.filesDir.listFiles { f -> f.name.startsWith("logo_") && f.name.endsWith(".png") }?.forEach { it.delete() }
    }

    /**
     * Unlike the list adapter, the toast here includes the exception's message.
     */
    fun installApk(context: Context, file: File) {
        try {
            context.startActivity(apkInstallIntent(context, file))
        } catch (e: Exception) {
            Toast.makeText(context, context.getString(R.string.install_failed_with_message, e.message ?: ""), Toast.LENGTH_SHORT).show()
        }
    }

    /** Hands the result to the screen that opened this one and leaves. */
    private fun saveAndBack(configJson: String, projectId: Long, localZipUri: String, localHtmlUri: String, isSingleHtml: Boolean) {
        // A missing entry_source counts as Create, just as in the screen. From Home, or with
        // suppressReturnConfigToCreate set, no result is sent and the screen only pops.
        val entrySource = arguments?.getString("entry_source") ?: DraftConstants.ENTRY_SOURCE_CREATE
        if (!suppressReturnConfigToCreate && entrySource == DraftConstants.ENTRY_SOURCE_CREATE) {
            // Blank URIs are sent as null, and the result is set before the pop, so it is already
            // stored when the earlier screen comes back.
            parentFragmentManager.setFragmentResult(DraftConstants.RESULT_OTHER_SETTINGS_CONFIG, bundleOf(
                "config_json" to configJson,
                "project_id" to projectId,
                "entry_source" to entrySource,
                "local_zip_uri" to localZipUri.ifBlank { null },
                "local_html_uri" to localHtmlUri.ifBlank { null },
                "is_single_html_mode" to isSingleHtml
            ))
        }
        parentFragmentManager.popBackStack()
    }

    /**
     * All editing state is remembered once per composition and seeded from arguments and
     * initialConfig. Autosave, exit and build paths read the same holders, so the order of the
     * effects below matters.
     */
    @Composable
    private fun OtherSettingsScreen() {
        val fragment = this
        val context = LocalContext.current
        val args = arguments
        // 0 when the screen was opened without a stored project. currentProjectId starts from this
        // value, and discardChanges still receives this original value.
        val projectId = args?.getLong("project_id", 0L) ?: 0L
        val entrySource = args?.getString("entry_source") ?: DraftConstants.ENTRY_SOURCE_CREATE
        // Remembered without keys, so the DAO and parsed config are created once and the arguments
        // are not read again on recomposition.
        val projectDao = remember { AppDatabase.getDatabase(context).appProjectDao() }
        val initialConfig = remember { ConfigModel.parse(args?.getString("config_json")) }

        val linkItems = remember { mutableStateListOf<LinkItemState>() }
        val appName = remember { mutableStateOf(initialConfig.appName) }
        val fallbackUrl = remember { mutableStateOf(initialConfig.url) }
        val packageName = remember { mutableStateOf(initialConfig.packageName) }
        // Starts at 1.0 instead of the config's value. initDraft replaces it unless the config's
        // version is blank, e.g. a config with an empty versionName leaves 1.0.
        val versionName = remember { mutableStateOf("1.0") }
        // Null until initDraft copies the config's logo and, for a stored project, falls back to
        // the project's icon path.
        val logoUri = remember { mutableStateOf<String?>(null) }
        val darkMode = remember { mutableStateOf(initialConfig.darkMode) }
        val nonFullScreen = remember { mutableStateOf(initialConfig.nonFullScreen) }
        val disablePullToRefresh = remember { mutableStateOf(initialConfig.disablePullToRefresh) }
        val edgeToEdge = remember { mutableStateOf(initialConfig.edgeToEdge) }
        val localZipUri = remember { mutableStateOf(args?.getString("local_zip_uri").orEmpty()) }
        val localHtmlUri = remember { mutableStateOf(args?.getString("local_html_uri").orEmpty()) }
        // An explicit argument wins over the config's flag. With no arguments at all, the value is
        // false.
        val localIsSingleHtmlMode = remember {
            mutableStateOf(args?.getBoolean("is_single_html_mode", initialConfig.localIsSingleHtmlMode) ?: false)
        }
        // Local mode if the config says so or if either local file URI arrived in the arguments.
        val isLocalMode = remember { mutableStateOf(initialConfig.isLocalMode || localZipUri.value.isNotBlank() || localHtmlUri.value.isNotBlank()) }
        val localEntryFile = remember { mutableStateOf(initialConfig.localEntryFile) }
        // A non-null copy of the entry file, kept by the setLocalZipEntryFile helper.
        val localZipEntryFile = remember { mutableStateOf(initialConfig.localEntryFile.orEmpty()) }
        val localZipCachePath = remember { mutableStateOf<String?>(null) }
        val currentProjectId = remember { mutableStateOf(projectId) }
        val isInitialized = remember { mutableStateOf(false) }
        val isGenerating = remember { mutableStateOf(false) }
        val generationStatus = remember { mutableStateOf("") }
        val isFetchingIcon = remember { mutableStateOf(false) }
        val showDomainSelector = remember { mutableStateOf(false) }
        val isDialogShowing = remember { mutableStateOf(false) }
        // Set during this visit when a build finishes. leave reads it to decide whether Create's
        // draft has become a stored project.
        val lastApkPath = remember { mutableStateOf<String?>(null) }
        // Read from the database. It wins over lastApkPath on the Build tab.
        val projectApkPath = remember { mutableStateOf<String?>(null) }
        var selectedTab by remember { mutableIntStateOf(0) }
        // CONFLATED keeps at most one waiting signal, so a burst of keystrokes causes one save
        // once the collector is free rather than one per key.
        val saveChannel = remember { Channel<Unit>(Channel.CONFLATED) }
        // Passed to every path that writes the project, meaning autosave, save-on-exit and
        // discard, so their writes run one at a time.
        val saveMutex = remember { Mutex() }

        // trySend does not suspend, so it can be called from click handlers and text callbacks.
        val persistDraft: () -> Unit = { saveChannel.trySend(Unit) }
        // Until initDraft sets isInitialized, calls do nothing. Values filled during loading
        // therefore neither mark the screen dirty nor queue a save.
        val edited: () -> Unit = {
            if (isInitialized.value) {
                hasUserEdited.value = true
                persistDraft()
            }
        }
        // Builds the JSON from the state as it is at the moment of the call, not at composition.
        val currentConfigJson = {
            buildConfigJson(appName.value, fallbackUrl.value, linkItems, packageName.value, versionName.value, logoUri.value,
                darkMode.value, nonFullScreen.value, disablePullToRefresh.value, isLocalMode.value, localEntryFile.value,
                localIsSingleHtmlMode.value, edgeToEdge.value)
        }
        // Lets helpers outside the class reach the private saveAndBack.
        val onSaveAndBack: (String, Long, String, String, Boolean) -> Unit = { config, id, zip, html, single ->
            saveAndBack(config, id, zip, html, single)
        }
        // Once this screen has built the APK of Create's draft, the draft is a stored project: leaving
        // clears Create's form instead of handing the config back.
        val leave = {
            val built = entrySource == DraftConstants.ENTRY_SOURCE_CREATE && lastApkPath.value != null
            saveOrConfirmExit(fragment, built, context, onSaveAndBack, currentConfigJson(), entrySource,
                localZipUri, localHtmlUri, localIsSingleHtmlMode, currentProjectId)
        }
        // Shared by the back arrow and the system back button. Without edits it leaves at once,
        // and with edits it only raises the dialog flag.
        val requestExit = {
            if (hasUserEdited.value) showExitDialog.value = true else leave()
        }

        // Runs once per composition. ProjectLoadEffect starts only after initDraft has returned,
        // in the same coroutine.
        LaunchedEffect(Unit) {
            initDraft(linkItems, initialConfig, persistDraft, fallbackUrl, appName, packageName, versionName,
                logoUri, currentProjectId, localEntryFile, projectDao, isInitialized)
            ProjectLoadEffect(projectId, projectDao, projectApkPath, versionName)()
        }
        // A separate coroutine, so the collector can wait on the channel for the screen's whole
        // lifetime without holding up initialisation.
        LaunchedEffect(Unit) {
            collectProjectSaves(saveChannel, saveMutex, fragment, linkItems, projectDao, initialConfig,
                appName, fallbackUrl, packageName, versionName, logoUri, darkMode, nonFullScreen, disablePullToRefresh,
                isLocalMode, localEntryFile, localIsSingleHtmlMode, edgeToEdge, currentProjectId)
        }
        // Keyed on both pending values. A new pick restarts it, and the reset to null and -1
        // restarts it once more, which then does nothing. A null position is passed as -1.
        LaunchedEffect(pendingIconId.value, pendingIconPosition.value) {
            applyPendingIcon(pendingIconId.value, pendingIconPosition.value ?: -1, linkItems, pendingIconId, pendingIconPosition, edited)
        }
        // Each time the Build tab (index 3) is selected, the stored APK path is read again. A
        // missing project or path leaves the current value.
        LaunchedEffect(selectedTab) {
            if (selectedTab == 3) loadCurrentProject(projectDao, currentProjectId)?.apkPath?.let { projectApkPath.value = it }
        }

        // Resolved during composition because the dialog helper runs inside a LaunchedEffect,
        // where stringResource cannot be called.
        val exitTitle = stringResource(R.string.exit_unsaved_title)
        val exitMessage = stringResource(R.string.exit_unsaved_message)
        val exitSave = stringResource(R.string.exit_unsaved_save)
        val exitDiscard = stringResource(R.string.exit_unsaved_discard)
        // Runs again each time the flag changes.
        LaunchedEffect(showExitDialog.value) {
            showExitDialogIfNeeded(context, exitTitle, exitMessage, exitSave, exitDiscard, showExitDialog, isDialogShowing, fragment)
        }
        // Keyed on Unit, so the exit callbacks are set once per composition and point at this
        // composition's state.
        DisposableEffect(Unit) {
            // Runs on lifecycleScope, so the save continues even if the composition goes away.
            // leave is called only after saveProjectState returns.
            onExitSave = {
                lifecycleScope.launch {
                    saveProjectState(saveMutex, fragment, linkItems, projectDao, initialConfig, appName, fallbackUrl,
                        packageName, versionName, logoUri, darkMode, nonFullScreen, disablePullToRefresh, isLocalMode,
                        localEntryFile, localIsSingleHtmlMode, edgeToEdge, currentProjectId)
                    leave()
                }
            }
            // Starts on IO. discardChanges switches to Main itself before navigating. It gets the
            // original argument id next to currentProjectId and compares the two to choose between
            // delete and restore.
            onExitDiscard = {
                lifecycleScope.launch(Dispatchers.IO) {
                    discardChanges(saveMutex, projectId, projectDao, initialConfig, fragment, currentProjectId) {
                        parentFragmentManager.popBackStack()
                    }
                }
            }
            OtherSettingsScreenDisposeEffect(fragment)
        }
        // Always enabled while the screen is composed, so system back never skips the
        // unsaved-changes check.
        BackHandler { requestExit() }

        // A cancelled pick returns null and does nothing. Decoding and the file write run on IO,
        // and both result paths switch to Main before touching UI.
        val logoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            lifecycleScope.launch(Dispatchers.IO) {
                // A null bitmap means the picked content could not be read or decoded. No file is
                // written in that case.
                val bitmap = loadBitmapFromUri(context, uri.toString())
                if (bitmap == null) {
                    withContext(Dispatchers.Main) { IconFetchDecodeFailed(context, isFetchingIcon)() }
                    return@launch
                }
                // Earlier logos are removed before the new file is written, so old picks do not
                // pile up in filesDir.
                cleanOldLogoFiles(context)
                // The timestamped name gives every pick a new URI. The logo preview, remembered by
                // URI, therefore decodes the new image instead of reusing the old one.
                val file = File(context.filesDir, "logo_${System.currentTimeMillis()}.png")
                file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
                withContext(Dispatchers.Main) {
                    IconFetchSuccess(file, fragment, context, edited, logoUri, isFetchingIcon)()
                }
            }
        }
        // A cancelled pick changes nothing. The URI and the zip mode are set at once on Main, and
        // pickZipFile runs on IO.
        val zipPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            localZipUri.value = uri.toString()
            localIsSingleHtmlMode.value = false
            lifecycleScope.launch(Dispatchers.IO) {
                pickZipFile(context, uri, currentProjectId, edited, localEntryFile, localZipEntryFile, localZipCachePath)
            }
        }
        // The HTML file becomes the local source at once. The entry file is fixed to index.html,
        // and edited marks the change and saves it.
        val htmlPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@rememberLauncherForActivityResult
            // Runs before the new URI is stored.
            clearHtmlProjectDir(context, currentProjectId)
            localHtmlUri.value = uri.toString()
            localIsSingleHtmlMode.value = true
            setLocalEntryFile(localEntryFile, "index.html")
            Toast.makeText(context, context.getString(R.string.local_mode_html_reselected), Toast.LENGTH_SHORT).show()
            edited()
        }

        val textPrimary = colorResource(R.color.text_primary)
        val textSecondary = colorResource(R.color.text_secondary)
        val card = colorResource(R.color.ios_card)
        val accent = colorResource(R.color.primary_accent)

        // Children of a Box draw in order, so the generating overlay at the end sits on top of the
        // whole screen.
        Box(Modifier.fillMaxSize().background(colorResource(R.color.ios_background))) {
            // Width is capped at 600dp and the column is centred, which keeps the form narrow on
            // wide screens.
            Column(
                Modifier
                    .align(Alignment.TopCenter)
                    .widthIn(max = 600.dp)
                    .fillMaxSize()
                    .statusBarsPadding()
                    .navigationBarsPadding()
                    .padding(horizontal = 20.dp)
            ) {
                Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(44.dp).clip(CircleShape).clickable { requestExit() }, contentAlignment = Alignment.Center) {
                        Image(painterResource(R.drawable.ic_arrow_back), stringResource(R.string.icon_arrow_back),
                            Modifier.size(20.dp), colorFilter = ColorFilter.tint(textPrimary))
                    }
                    Spacer(Modifier.width(6.dp))
                    BasicText(stringResource(R.string.other_settings_title),
                        style = TextStyle(color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold))
                }
                // The list order sets the tab indices used elsewhere: 0 is info, 1 pages, 2 other
                // and 3 build. The effect that loads the APK path checks for index 3.
                val tabs = listOf(R.string.other_settings_tab_info, R.string.other_settings_tab_ui, R.string.other_settings_tab_other, R.string.other_settings_tab_build)
                // The selected tab shows the card colour on the gray track. The others are
                // transparent.
                Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(colorResource(R.color.gray_100)).padding(3.dp)) {
                    tabs.forEachIndexed { index, title ->
                        BasicText(
                            stringResource(title),
                            Modifier
                                .weight(1f)
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selectedTab == index) card else Color.Transparent)
                                .clickable { selectedTab = index }
                                .padding(vertical = 8.dp),
                            style = TextStyle(color = textPrimary, fontSize = 14.sp, textAlign = androidx.compose.ui.text.style.TextAlign.Center)
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                // Only this area scrolls. The weight keeps the header and tabs fixed above it.
                Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Any index other than 0 to 2 shows the build tab.
                    when (selectedTab) {
                        0 -> {
                            SectionTitle(R.string.other_settings_info_title, R.string.other_settings_info_tip, textPrimary, textSecondary)
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Decoded again only when logoUri changes. A null URI or a failed
                                // decode shows the text placeholder instead.
                                val bitmap = remember(logoUri.value) { logoUri.value?.let { loadBitmapFromUri(context, it) } }
                                Box(Modifier.size(64.dp).clip(RoundedCornerShape(16.dp)).background(colorResource(R.color.gray_100))
                                    .clickable { logoPicker.launch("image/*") }, contentAlignment = Alignment.Center) {
                                    if (bitmap != null) Image(bitmap.asImageBitmap(), stringResource(R.string.other_settings_info_logo), Modifier.fillMaxSize())
                                    else BasicText(stringResource(R.string.other_settings_info_logo_action), style = TextStyle(color = textSecondary, fontSize = 11.sp))
                                }
                                Spacer(Modifier.width(12.dp))
                                ActionText(R.string.other_settings_info_logo_fetch, accent) {
                                    // Ignored while a fetch is running, so this button cannot
                                    // start a second fetch.
                                    if (!isFetchingIcon.value) showDomainSelector.value = true
                                }
                            }
                            if (showDomainSelector.value) {
                                val domains = (linkItems.map { it.url } + fallbackUrl.value)
                                    .mapNotNull { runCatching { Uri.parse(it).host }.getOrNull() }.filter { it.isNotBlank() }.distinct()
                                // The flag is set on Main before the IO fetch is launched, so the
                                // fetch button is blocked at once.
                                DomainSelectorContent(card, textPrimary, textSecondary, domains, accent, { domain ->
                                    isFetchingIcon.value = true
                                    lifecycleScope.launch(Dispatchers.IO) {
                                        fetchIconFromDomain(domain, fragment, context, edited, logoUri, isFetchingIcon)
                                    }
                                }, showDomainSelector)
                            }
                            // Each field writes its state directly and then calls edited, so every
                            // keystroke queues an autosave.
                            Field(R.string.other_settings_info_app_name, appName, textPrimary, textSecondary, card, edited)
                            Field(R.string.other_settings_info_package, packageName, textPrimary, textSecondary, card, edited)
                            Field(R.string.other_settings_info_version, versionName, textPrimary, textSecondary, card, edited)
                        }
                        1 -> {
                            SectionTitle(R.string.other_settings_ui_title, R.string.other_settings_ui_tip, textPrimary, textSecondary)
                            // Rows are index based. Removing a page shifts the indices of the ones
                            // after it, and the picker receives the index as it was when it was
                            // opened.
                            linkItems.forEachIndexed { index, item ->
                                Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card).padding(12.dp),
                                    verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    LinkField(R.string.other_settings_link_url, item.url, textPrimary, textSecondary) { item.url = it; edited() }
                                    LinkField(R.string.other_settings_link_title, item.title, textPrimary, textSecondary) { item.title = it; edited() }
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        // Recomputed only when the page's icon id changes. An
                                        // unknown or empty id, such as a new page's, falls back to
                                        // ic_nav_web.
                                        val iconRes = remember(item.icon) {
                                            IconManager.init(context)
                                            IconManager.getAllIcons(context).find { it.id == item.icon }?.drawableRes ?: R.drawable.ic_nav_web
                                        }
                                        Image(painterResource(iconRes), item.icon, Modifier.size(24.dp).clickable {
                                            // This is the same manager that the result listener in
                                            // onCreate is registered on.
                                            parentFragmentManager.beginTransaction()
                                                .setReorderingAllowed(true)
                                                .setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right)
                                                // Hidden, not replaced: this screen keeps its view and every edit while the picker is open.
                                                .hide(fragment)
                                                .add(R.id.fragment_container, IconPickerFragment().apply {
                                                    // The page index is sent as EXTRA_ICON_POSITION. The
                                                    // position that is applied later comes from
                                                    // RESULT_SELECTED_ICON_POSITION in the result
                                                    // bundle.
                                                    arguments = bundleOf(DraftConstants.EXTRA_ICON_POSITION to index)
                                                })
                                                .addToBackStack(null)
                                                .commit()
                                        }, colorFilter = ColorFilter.tint(textPrimary))
                                        Spacer(Modifier.width(8.dp))
                                        BasicText(stringResource(R.string.other_settings_icon_more), style = TextStyle(color = textSecondary, fontSize = 13.sp))
                                    }
                                    Toggle(R.string.other_settings_desktop_mode, R.string.other_settings_desktop_mode_tip, item.desktopMode, textPrimary, textSecondary, accent) {
                                        item.desktopMode = it; edited()
                                    }
                                    // Offered only while more than one page exists, so this button
                                    // never empties the list.
                                    if (linkItems.size > 1) ActionText(R.string.other_settings_remove_page, colorResource(R.color.error)) {
                                        linkItems.removeAt(index); edited()
                                    }
                                }
                            }
                            ActionText(R.string.other_settings_add_page, accent) {
                                // A new page starts with an empty URL, title and icon, so its icon
                                // shows the fallback drawable.
                                linkItems.add(LinkItemState("", "", "", false)); edited()
                            }
                        }
                        2 -> {
                            SectionTitle(R.string.other_settings_other_title, null, textPrimary, textSecondary)
                            Toggle(R.string.other_settings_dark_mode, R.string.other_settings_dark_mode_tip, darkMode.value, textPrimary, textSecondary, accent) { darkMode.value = it; edited() }
                            Toggle(R.string.other_settings_non_fullscreen, R.string.other_settings_non_fullscreen_tip, nonFullScreen.value, textPrimary, textSecondary, accent) { nonFullScreen.value = it; edited() }
                            Toggle(R.string.other_settings_disable_pull_refresh, R.string.other_settings_disable_pull_refresh_tip, disablePullToRefresh.value, textPrimary, textSecondary, accent) { disablePullToRefresh.value = it; edited() }
                            Toggle(R.string.other_settings_edge_to_edge, R.string.other_settings_edge_to_edge_tip, edgeToEdge.value, textPrimary, textSecondary, accent) { edgeToEdge.value = it; edited() }
                            // The local source section appears only in local mode.
                            if (isLocalMode.value) {
                                BasicText(stringResource(R.string.local_mode_badge_title), style = TextStyle(color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Medium))
                                // Shows the file for the active mode only. When the URI has no
                                // last path segment, the mode's not-selected text is shown.
                                val current = if (localIsSingleHtmlMode.value) localHtmlUri.value else localZipUri.value
                                BasicText("${stringResource(R.string.local_mode_current_file)}: ${Uri.parse(current).lastPathSegment ?: stringResource(
                                    if (localIsSingleHtmlMode.value) R.string.local_mode_no_html_selected else R.string.local_mode_no_zip_selected)}",
                                    style = TextStyle(color = textSecondary, fontSize = 13.sp))
                                BasicText("${stringResource(R.string.local_mode_entry_file)}: ${localEntryFile.value.orEmpty()}", style = TextStyle(color = textSecondary, fontSize = 13.sp))
                                ActionText(R.string.local_mode_reselect_file, accent) {
                                    // The picker matches the current mode, so reselecting never
                                    // switches between zip and single HTML.
                                    if (localIsSingleHtmlMode.value) htmlPicker.launch(arrayOf("text/html")) else zipPicker.launch(arrayOf("application/zip"))
                                }
                            }
                        }
                        else -> {
                            SectionTitle(R.string.other_settings_build_title, null, textPrimary, textSecondary)
                            // Checks run before any state changes. An invalid package or version
                            // only shows a toast.
                            ActionText(R.string.other_settings_build_apk, accent) {
                                // Guards against a second tap while a build is running.
                                if (isGenerating.value) return@ActionText
                                val packageValid = PackageNameUtils.isValidPackageName(packageName.value)
                                val versionValid = ConfigJsonBuilder.isValidVersionName(versionName.value)
                                if (!packageValid || !versionValid) {
                                    showValidationToast(packageValid, versionValid, context)
                                    return@ActionText
                                }
                                // The flag shows the overlay.
                                isGenerating.value = true
                                generationStatus.value = context.getString(R.string.status_generating)
                                // Built on Main before the IO launch, so the build, and the config
                                // later handed back through onSaveAndBack, use the values from the
                                // moment of the tap.
                                val config = currentConfigJson()
                                lifecycleScope.launch(Dispatchers.IO) {
                                    generateApk(context, config, linkItems, projectDao, initialConfig, isGenerating, appName, logoUri,
                                        isLocalMode, currentProjectId, localIsSingleHtmlMode, localHtmlUri, localZipUri, localZipCachePath,
                                        fallbackUrl, localEntryFile, packageName, versionName, darkMode, nonFullScreen,
                                        disablePullToRefresh, edgeToEdge, entrySource, { _, zip, html, single ->
                                            onSaveAndBack(config, currentProjectId.value, zip.orEmpty(), html.orEmpty(), single)
                                        }, lastApkPath, projectApkPath)
                                }
                            }
                            // The stored project's path takes priority over the one built during
                            // this visit.
                            val apk = projectApkPath.value ?: lastApkPath.value
                            if (apk != null) {
                                BasicText(apk, style = TextStyle(color = textSecondary, fontSize = 12.sp))
                                ActionText(R.string.other_settings_show_in_files, accent) {
                                    try {
                                        // Opens the folder that holds the APK. When no app handles
                                        // the intent, the catch shows a toast instead.
                                        startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(File(apk).parent), "resource/folder"))
                                    } catch (e: Exception) {
                                        Toast.makeText(context, context.getString(R.string.other_settings_open_folder_failed), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            }
                        }
                    }
                    Spacer(Modifier.height(24.dp))
                }
            }
            // Shown only while generating.
            if (isGenerating.value) {
                Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.2f)), contentAlignment = Alignment.Center) {
                    GenerationProgressCard(card, textPrimary, generationStatus)()
                }
            }
        }
    }

    /**
     * A null tip leaves out the second line.
     */
    @Composable
    private fun SectionTitle(title: Int, tip: Int?, primary: Color, secondary: Color) {
        Column {
            BasicText(stringResource(title), style = TextStyle(color = primary, fontSize = 18.sp, fontWeight = FontWeight.Bold))
            if (tip != null) BasicText(stringResource(tip), style = TextStyle(color = secondary, fontSize = 13.sp))
        }
    }

    /**
     * Wraps a single text field in a card and sends every change through edited.
     */
    @Composable
    private fun Field(label: Int, state: MutableState<String>, primary: Color, secondary: Color, card: Color, edited: () -> Unit) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(card).padding(12.dp)) {
            LinkField(label, state.value, primary, secondary) { state.value = it; edited() }
        }
    }

    /**
     * A single-line field. onChange receives the whole new text on each edit.
     */
    @Composable
    private fun LinkField(label: Int, value: String, primary: Color, secondary: Color, onChange: (String) -> Unit) {
        Column {
            BasicText(stringResource(label), style = TextStyle(color = secondary, fontSize = 12.sp))
            BasicTextField(value, onChange, Modifier.fillMaxWidth().padding(vertical = 4.dp),
                textStyle = TextStyle(color = primary, fontSize = 16.sp), singleLine = true)
        }
    }

    /**
     * The whole row is the tap target and reports the inverted value. The knob sits at the end
     * when checked and at the start when not.
     */
    @Composable
    private fun Toggle(title: Int, tip: Int, checked: Boolean, primary: Color, secondary: Color, accent: Color, onChange: (Boolean) -> Unit) {
        Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                BasicText(stringResource(title), style = TextStyle(color = primary, fontSize = 16.sp))
                BasicText(stringResource(tip), style = TextStyle(color = secondary, fontSize = 12.sp))
            }
            Box(Modifier.size(width = 48.dp, height = 28.dp).clip(CircleShape).background(if (checked) accent else colorResource(R.color.gray_300)),
                contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart) {
                Box(Modifier.padding(3.dp).size(22.dp).clip(CircleShape).background(Color.White))
            }
        }
    }

    @Composable
    private fun ActionText(text: Int, color: Color, onClick: () -> Unit) {
        // Clipping before clickable keeps the press ripple inside the rounded shape.
        BasicText(stringResource(text), Modifier.clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick).padding(vertical = 10.dp),
            style = TextStyle(color = color, fontSize = 16.sp, fontWeight = FontWeight.Medium))
    }
}

/** The project id the screen works on, read at call time. */
internal fun readCurrentProjectId(currentProjectId: MutableState<Long>): Long = currentProjectId.value

/**
 * A plain setter, so callers outside the composable can write the entry file.
 */
internal fun setLocalEntryFile(localEntryFile: MutableState<String?>, entryFile: String?) {
    localEntryFile.value = entryFile
}

/**
 * Null becomes an empty string because this state is non-null.
 */
internal fun setLocalZipEntryFile(localZipEntryFile: MutableState<String>, entryFile: String?) {
    localZipEntryFile.value = entryFile.orEmpty()
}

/**
 * Stores the path as given, null included.
 */
internal fun setLocalZipCachePath(localZipCachePath: MutableState<String?>, path: String?) {
    localZipCachePath.value = path
}
