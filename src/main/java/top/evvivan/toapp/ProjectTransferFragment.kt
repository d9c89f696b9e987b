package top.evvivan.toapp

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.fragment.app.Fragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import top.evvivan.toapp.data.db.AppDatabase
import top.evvivan.toapp.data.db.dao.AppProjectDao
import top.evvivan.toapp.data.db.entity.AppProject
import top.evvivan.toapp.data.db.entity.ProjectStatus
import top.evvivan.toapp.utils.AppLogger
import top.evvivan.toapp.utils.LocalWebManager
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Fragment whose whole view is a Compose screen; it holds no fields, and import and export work
 * runs in coroutines started from that screen.
 */
class ProjectTransferFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A bare ComposeView is returned here; its content is only set in onViewCreated, once the
        // back callback is registered.
        return ComposeView(requireContext()).apply {
            // The composition is disposed when the view's lifecycle is destroyed rather than on
            // window detach, which suits a fragment whose view can be torn down while the fragment
            // lives on the back stack.
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The callback is bound to viewLifecycleOwner, so it is removed with the view; it pops
        // this fragment off the back stack, just as the on-screen back arrow does.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    parentFragmentManager.popBackStack()
                }
            }
        )
        (view as ComposeView).setContent {
            ProjectTransferScreen(onBack = { parentFragmentManager.popBackStack() })
        }
    }

    /**
     * Outcome of an import: Success carries the number of rows inserted, and Failed covers
     * unreadable, unparsable or broken input without giving a reason.
     */
    sealed interface ImportResult {
        data class Success(val count: Int) : ImportResult
        data object Failed : ImportResult
    }

    @Composable
    private fun ProjectTransferScreen(onBack: () -> Unit) {
        // 0 selects the export tab and 1 selects the import tab; it matches the index of the
        // titles in the tab list below.
        var tabIndex by remember { mutableIntStateOf(0) }
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Remembered so the database lookup is not repeated on every recomposition.
        val dao = remember { AppDatabase.getDatabase(context).appProjectDao() }

        val textPrimary = colorResource(R.color.text_primary)
        val textSecondary = colorResource(R.color.text_secondary)
        val card = colorResource(R.color.ios_card)
        val separator = colorResource(R.color.ios_separator)
        val black = colorResource(R.color.black)
        val white = colorResource(R.color.white)

        // Holds the export bytes while the system save picker is open; the export launcher's
        // callback reads it when the picker returns.
        val pending = remember { mutableStateOf<ByteArray?>(null) }
        val safeContext: Context = context

        // The launcher result arrives after the picker closes, so the bytes to write must already
        // be in pending by then; export itself is started from the export button below.
        val exportLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.CreateDocument("application/octet-stream")
        ) { uri ->
            val data = pending.value
            // A null uri means the picker was cancelled; with null pending data there is nothing
            // to write, so neither case does anything.
            if (uri != null && data != null) {
                scope.launch {
                    handleExportResult(safeContext, uri, data)
                }
            }
        }

        // OpenDocument hands back a null uri when the user cancels, and that case is ignored.
        val importLauncher = rememberLauncherForActivityResult(
            contract = ActivityResultContracts.OpenDocument()
        ) { uri ->
            if (uri != null) {
                scope.launch {
                    handleImportResult(safeContext, uri, dao)
                }
            }
        }

        Box(
            Modifier
                .fillMaxSize()
                .background(colorResource(R.color.light_gray)),
            contentAlignment = Alignment.TopStart
        ) {
            // The content column is capped at 600dp wide and centred, so on wide screens it does
            // not stretch across the whole width.
            Column(
                Modifier
                    .align(Alignment.TopCenter)
                    .widthIn(max = 600.dp)
                    .fillMaxSize()
                    .navigationBarsPadding()
                    .padding(horizontal = 24.dp, vertical = 24.dp)
            ) {
                Spacer(Modifier.height(40.dp))
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(52.dp)
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Box(
                        Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .clickable { onBack() },
                        contentAlignment = Alignment.Center
                    ) {
                        Image(
                            painter = painterResource(R.drawable.ic_arrow_back),
                            contentDescription = null,
                            modifier = Modifier.size(20.dp),
                            colorFilter = ColorFilter.tint(textPrimary)
                        )
                    }
                    Spacer(Modifier.width(6.dp))
                    BasicText(
                        stringResource(R.string.project_export_import),
                        style = TextStyle(
                            color = textPrimary,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    )
                }

                Spacer(Modifier.height(14.dp))

                // Segmented tab control: the selected tab is drawn in black with white text, and
                // the other is drawn transparent with secondary text.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .height(42.dp)
                        .clip(RoundedCornerShape(26.dp))
                        .background(card)
                        .padding(3.dp)
                ) {
                    val tabs = listOf(
                        stringResource(R.string.export_tab),
                        stringResource(R.string.import_tab)
                    )
                    // Clicking a tab only changes tabIndex; the card shown below is recomposed
                    // from that value.
                    tabs.forEachIndexed { idx, title ->
                        val selected = tabIndex == idx
                        Box(
                            Modifier
                                .weight(1f)
                                .fillMaxSize()
                                .clip(RoundedCornerShape(22.dp))
                                .background(if (selected) black else Color.Transparent)
                                .clickable { tabIndex = idx },
                            contentAlignment = Alignment.Center
                        ) {
                            BasicText(
                                title,
                                style = TextStyle(
                                    color = if (selected) white else textSecondary,
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            )
                        }
                    }
                }

                Spacer(Modifier.height(18.dp))

                // Only one card is in the composition at a time: the export card for index 0, and
                // the import card for any other index.
                if (tabIndex == 0) {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(20.dp))
                            .background(card)
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        BasicText(
                            stringResource(R.string.export_title),
                            style = TextStyle(
                                color = textPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                        BasicText(
                            stringResource(R.string.export_tip),
                            style = TextStyle(
                                color = textSecondary,
                                fontSize = 12.sp
                            )
                        )
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(44.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(black)
                                .clickable {
                                    // exportProjects receives the launcher, the DAO and the
                                    // pending holder, which ties it to the launcher callback above
                                    // that writes pending.value to the chosen uri.
                                    scope.launch {
                                        exportProjects(safeContext, exportLauncher, dao, pending)
                                    }
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            BasicText(
                                stringResource(R.string.export_button),
                                style = TextStyle(
                                    color = white,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            )
                        }
                    }
                } else {
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(20.dp))
                            .background(card)
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        BasicText(
                            stringResource(R.string.import_title),
                            style = TextStyle(
                                color = textPrimary,
                                fontSize = 16.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        )
                        BasicText(
                            stringResource(R.string.import_tip),
                            style = TextStyle(
                                color = textSecondary,
                                fontSize = 12.sp
                            )
                        )
                        Box(
                            Modifier
                                .fillMaxWidth()
                                .height(44.dp)
                                .clip(RoundedCornerShape(16.dp))
                                .background(black)
                                .clickable {
                                    // The picker is offered every MIME type.
                                    importLauncher.launch(arrayOf("*/*"))
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            BasicText(
                                stringResource(R.string.import_button),
                                style = TextStyle(
                                    color = white,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * The name is built from the current local time to the minute, so two exports made in the same
     * minute get the same suggested name; the context is not used.
     */
    internal fun defaultExportFileName(context: Context): String {
        val ts = SimpleDateFormat("yyyyMMdd_HHmm", Locale.getDefault()).format(Date())
        return "ToApp_projects_$ts.toapp"
    }

    /**
     * Writes the whole array to a content uri and reports success as a Boolean instead of
     * throwing.
     */
    internal fun writeBytesToUri(context: Context, uri: Uri, bytes: ByteArray): Boolean {
        return try {
            // use closes the stream even if write or flush throws; the elvis branch only runs when
            // the resolver returns no stream, because the use block itself yields Unit.
            context.contentResolver.openOutputStream(uri)?.use { os ->
                os.write(bytes)
                os.flush()
            } ?: return false
            // Reaching here means the stream opened, was written and flushed; any Throwable along
            // the way becomes false.
            true
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Reads the whole document into memory, picks the ZIP or plain JSON route from its first
     * bytes, and turns every exception into Failed after logging it.
     */
    internal suspend fun importFromUri(context: Context, uri: Uri, dao: AppProjectDao): ImportResult {
        AppLogger.i(context, "ProjectTransfer", "开始导入项目: $uri")
        return try {
            // A null stream from the resolver leaves the whole method early with Failed; the
            // try/catch is not involved.
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: run {
                    AppLogger.w(context, "ProjectTransfer", "导入失败: 无法读取文件")
                    return ImportResult.Failed
                }
            
            // Files that begin with the two-byte ZIP local header signature go to importFromZip;
            // anything shorter than two bytes or starting otherwise is treated as UTF-8 JSON.
            val isZip = bytes.size >= 2 && bytes[0] == 0x50.toByte() && bytes[1] == 0x4B.toByte()
            AppLogger.i(context, "ProjectTransfer", "导入文件大小: ${bytes.size} bytes, 是否为ZIP: $isZip")
            
            if (isZip) {
                importFromZip(context, bytes, dao)
            } else {
                // The JSON route decodes text only, so icons and local web folders cannot come
                // along this way; icon paths are kept exactly as the text gives them.
                val text = bytes.toString(Charsets.UTF_8)
                val projects = decodeProjects(text)
                    ?: run {
                        AppLogger.w(context, "ProjectTransfer", "导入失败: 无法解析项目数据")
                        return ImportResult.Failed
                    }
                // Each row has its id reset to 0 so the DAO assigns a fresh one, is forced to
                // DRAFT, and loses any APK path; this leaves existing projects untouched.
                val toInsert = projects.map { it.copy(id = 0, status = ProjectStatus.DRAFT, apkPath = null) }
                // Rows are inserted one at a time; the reported count is the number of decoded
                // projects, not a count returned by the DAO.
                for (p in toInsert) dao.insert(p)
                AppLogger.i(context, "ProjectTransfer", "导入成功: ${toInsert.size}个项目")
                ImportResult.Success(toInsert.size)
            }
        } catch (e: Exception) {
            AppLogger.e(context, "ProjectTransfer", "导入异常: ${e.message}", e)
            ImportResult.Failed
        }
    }

    /**
     * Serialises the project rows for metadata.json in the ZIP. Icons are referenced by bare file
     * name so they can be matched with the icons/ entries written next to them.
     */
    private fun encodeProjectsWithIcons(projects: List<AppProject>): String {
        val root = JSONObject()
        // The decoding side never reads schema_version or exported_at.
        root.put("schema_version", 3)
        root.put("exported_at", System.currentTimeMillis())
        val arr = JSONArray()
        for (p in projects) {
            val o = JSONObject()
            o.put("id", p.id)
            o.put("appName", p.appName)
            o.put("url", p.url)
            o.put("packageName", p.packageName)
            o.put("versionName", p.versionName)
            // Only the last path segment is kept, for example a stored path ending in /icons/a.png
            // becomes "a.png"; with no icon, an empty string is written, which the decoder treats
            // as absent.
            o.put("iconFileName", p.iconPath?.let { File(it).name } ?: "")
            o.put("configJson", p.configJson)
            o.put("status", p.status.name)
            // org.json drops a key when put is given null, so null fields such as apkPath or
            // errorMessage are left out of the object rather than written as null.
            o.put("apkPath", p.apkPath)
            o.put("errorMessage", p.errorMessage)
            o.put("createdAt", p.createdAt)
            o.put("updatedAt", p.updatedAt)
            arr.put(o)
        }
        root.put("projects", arr)
        return root.toString()
    }

    /**
     * Parses the plain JSON route: either a bare array of project objects, or an object with a
     * "projects" array. Returns null when parsing fails or no such array exists.
     */
    private fun decodeProjects(jsonStr: String): List<AppProject>? {
        return try {
            val trimmed = jsonStr.trim()
            // The leading character decides the shape, after surrounding whitespace is trimmed.
            val arr = if (trimmed.startsWith("[")) {
                JSONArray(trimmed)
            } else {
                val root = JSONObject(trimmed)
                // An object root without a "projects" array returns null from the whole method,
                // and importFromUri then reports Failed.
                root.optJSONArray("projects") ?: return null
            }
            val out = mutableListOf<AppProject>()
            for (i in 0 until arr.length()) {
                // Array elements that are not JSON objects are skipped, so the result can be
                // shorter than the array.
                val o = arr.optJSONObject(i) ?: continue
                // The stored status is parsed but not applied: imported projects start as drafts
                val status = o.optString("status").ifBlank { null }
                    ?.let { runCatching { ProjectStatus.valueOf(it) }.getOrNull() }
                    ?: ProjectStatus.DRAFT
                // optString gives "" for a missing key, and ifBlank turns that into null, so
                // missing, empty and whitespace-only values are treated alike.
                val iconPath = o.optString("iconPath").ifBlank { null }
                val configJson = o.optString("configJson").ifBlank { null }

                var normalizedConfigJson = configJson
                // When the project has both a config and an icon path, the icon is copied into the
                // config as logoUri, unless the config already names a non-blank logoUri.
                if (configJson != null && !iconPath.isNullOrBlank()) {
                    val cfg = try {
                        JSONObject(configJson)
                    } catch (e: Exception) {
                        // 非本项目配置（或 JSON 损坏），按原样导入，避免导入中断
                        null
                    }
                    // With the null fallback, a missing logoUri reads as null; when cfg itself is
                    // null, the put and toString below are skipped and the original text is kept.
                    val logoUri = cfg?.optString("logoUri", null)
                    if (logoUri.isNullOrBlank()) {
                        cfg?.put("logoUri", iconPath)
                        cfg?.toString()?.let { normalizedConfigJson = it }
                    }
                }

                // Ids are always 0 here, so the DAO assigns new ones. createdAt and updatedAt fall
                // back to the current time when missing or not numeric.
                out.add(
                    AppProject(
                        id = 0L,
                        appName = o.optString("appName"),
                        url = o.optString("url"),
                        packageName = o.optString("packageName"),
                        versionName = o.optString("versionName"),
                        iconPath = iconPath,
                        configJson = normalizedConfigJson,
                        status = ProjectStatus.DRAFT,
                        apkPath = null,
                        errorMessage = null,
                        createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                        updatedAt = o.optLong("updatedAt", System.currentTimeMillis())
                    )
                )
            }
            out
        } catch (e: Exception) {
            null
        }
    }
    
    /**
     * Builds the whole export archive in memory and returns its bytes. Entries are written in this
     * order: metadata first, then icons, then local web folders.
     */
    internal fun createExportZip(projects: List<AppProject>, context: Context): ByteArray {
        // The count is used only in the log line.
        val hasLocalWeb = projects.count { it.configJson != null && LocalWebManager.isLocalWebProject(it.configJson) }
        AppLogger.i(context, "ProjectTransfer", "开始创建导出ZIP: ${projects.size}个项目, ${hasLocalWeb}个含本地文件")
        
        val baos = ByteArrayOutputStream()
        ZipOutputStream(baos).use { zipOut ->
            val iconEntries = mutableMapOf<String, String>()
            for (project in projects) {
                project.iconPath?.let { iconPath ->
                    val iconFile = File(iconPath)
                    // Icon paths whose file is missing, or is not a regular file, add no entry,
                    // though metadata still names the file; on import that name finds no match.
                    if (iconFile.exists() && iconFile.isFile) {
                        iconEntries[iconFile.name] = iconPath
                    }
                }
            }
            
            // Every project goes into metadata, whatever its icon or local web state.
            val metadataJson = encodeProjectsWithIcons(projects)
            zipOut.putNextEntry(ZipEntry("metadata.json"))
            zipOut.write(metadataJson.toByteArray(Charsets.UTF_8))
            zipOut.closeEntry()
            
            // Each icon file is streamed straight into its entry; a file that cannot be read here
            // throws out of createExportZip.
            for ((fileName, iconPath) in iconEntries) {
                zipOut.putNextEntry(ZipEntry("icons/$fileName"))
                File(iconPath).inputStream().use { it.copyTo(zipOut) }
                zipOut.closeEntry()
            }

            // Web files are stored under the project's current id; the importer uses that id to
            // pair the folder with the matching metadata row.
            for (project in projects) {
                if (project.configJson != null && LocalWebManager.isLocalWebProject(project.configJson)) {
                    val webDir = LocalWebManager.getProjectDir(context, project.id)
                    if (webDir.exists() && webDir.isDirectory) {
                        // The folder is passed as both root and current directory, so entry names
                        // are relative to the project folder.
                        writeDirToZip(zipOut, webDir, webDir, "local_web/${project.id}/")
                    }
                }
            }
        }
        val result = baos.toByteArray()
        AppLogger.i(context, "ProjectTransfer", "导出ZIP创建完成: ${result.size} bytes")
        return result
    }
    
    /**
     * Decodes metadata.json from a ZIP. Unlike decodeProjects, it keeps each project's exported
     * id, which importFromZip needs to find that project's staged web folder, and it maps icon
     * names to extracted files.
     */
    private fun decodeProjectsWithIcons(jsonStr: String, iconMap: Map<String, String>): List<AppProject>? {
        return try {
            val trimmed = jsonStr.trim()
            val root = JSONObject(trimmed)
            // Only an object root with a "projects" array is accepted; a bare array makes the
            // JSONObject constructor throw, and the method returns null.
            val arr = root.optJSONArray("projects") ?: return null
            
            val out = mutableListOf<AppProject>()
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // The stored status is parsed but not applied: imported projects start as drafts
                val status = o.optString("status").ifBlank { null }
                    ?.let { runCatching { ProjectStatus.valueOf(it) }.getOrNull() }
                    ?: ProjectStatus.DRAFT
                // iconFileName is the key written by encodeProjectsWithIcons; iconPath is also
                // read for metadata that carries a full path instead.
                val iconFileName = o.optString("iconFileName").ifBlank { null }
                val iconPath = o.optString("iconPath").ifBlank { null }
                
                // Example: iconFileName "a.png" with iconMap mapping "a.png" to the extracted
                // file's absolute path resolves to that path. With no map entry, the literal
                // iconPath is used, or null if that is absent too.
                val resolvedIconPath = when {
                    iconFileName != null -> iconMap[iconFileName] ?: iconPath
                    iconPath != null -> {
                        val fileName = File(iconPath).name
                        iconMap[fileName] ?: iconPath
                    }
                    else -> null
                }
                
                val configJson = o.optString("configJson").ifBlank { null }

                var normalizedConfigJson = configJson
                // Same logoUri filling as in decodeProjects, but using the resolved path so the
                // config points at the extracted icon.
                if (configJson != null && !resolvedIconPath.isNullOrBlank()) {
                    val cfg = try {
                        JSONObject(configJson)
                    } catch (e: Exception) {
                        // 非本项目配置（或 JSON 损坏），按原样导入，避免导入中断
                        null
                    }
                    val logoUri = cfg?.optString("logoUri", null)
                    if (logoUri.isNullOrBlank()) {
                        cfg?.put("logoUri", resolvedIconPath)
                        cfg?.toString()?.let { normalizedConfigJson = it }
                    }
                }

                // The exported id is kept (0 when missing) only for matching web folders;
                // importFromZip resets it before inserting.
                out.add(
                    AppProject(
                        id = o.optLong("id", 0L),
                        appName = o.optString("appName"),
                        url = o.optString("url"),
                        packageName = o.optString("packageName"),
                        versionName = o.optString("versionName"),
                        iconPath = resolvedIconPath,
                        configJson = normalizedConfigJson,
                        status = ProjectStatus.DRAFT,
                        apkPath = null,
                        errorMessage = null,
                        createdAt = o.optLong("createdAt", System.currentTimeMillis()),
                        updatedAt = o.optLong("updatedAt", System.currentTimeMillis())
                    )
                )
            }
            out
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Extracts icons straight into filesDir/icons and web files into a staging folder, then
     * inserts the projects and moves each staged folder to local_web/<new id>. The ZIP is read
     * fully before any row is inserted.
     */
    private suspend fun importFromZip(context: Context, bytes: ByteArray, dao: AppProjectDao): ImportResult {
        AppLogger.i(context, "ProjectTransfer", "开始解析ZIP导入: ${bytes.size} bytes")
        // Shared icon folder: extracted icons live here next to the icons of existing projects.
        val icons = File(context.filesDir, "icons").apply { if (!exists()) mkdirs() }
        // Any staging folder left from an earlier run is wiped first, so stale files cannot be
        // attached to newly imported projects.
        val tmp = File(context.filesDir, "local_web_import_tmp")
        if (tmp.exists()) {
            tmp.deleteRecursively()
        }
        tmp.mkdirs()

        var metadataJson: String? = null
        // Maps each icon's archive-relative name to the absolute path it was written to; it feeds
        // icon resolution, and the catch block uses it to delete extracted icons.
        val importedIconFiles = mutableMapOf<String, String>()
        // Maps each exported project id seen under local_web/ to its staging folder.
        val localWebIdToTmp = mutableMapOf<Long, File>()
        try {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zipIn ->
                var entry = zipIn.nextEntry
                while (entry != null) {
                    when {
                        // Entries can come in any order, because metadata is only decoded after
                        // the loop, once every icon path is known.
                        entry.name == "metadata.json" -> {
                            metadataJson = zipIn.readBytes().toString(Charsets.UTF_8)
                        }
                        // Directory entries are skipped; their folders are created on demand
                        // through mkdirs when files inside them are written.
                        entry.name.startsWith("icons/") && !entry.isDirectory -> {
                            val fileName = entry.name.removePrefix("icons/")
                            // Names containing ".." or starting with "/" are dropped before any
                            // file is created.
                            if (!fileName.contains("..") && !fileName.startsWith("/")) {
                                // An icon of that name already here belongs to a stored project; the
                                // imported one gets a name of its own.
                                val outFile = File(icons, fileName).let { if (it.exists()) File(it.parentFile, "${System.currentTimeMillis()}_${it.name}") else it }
                                // The canonical path must lie inside the icons folder, which also
                                // catches escapes through symbolic links or odd separators that
                                // the string checks miss.
                                if (outFile.canonicalPath.startsWith(icons.canonicalPath + File.separator) ||
                                    outFile.canonicalPath == icons.canonicalPath) {
                                    outFile.parentFile?.mkdirs()
                                    outFile.outputStream().use { os ->
                                        zipIn.copyTo(os)
                                    }
                                    // The key is the name as it appears in the archive, not the
                                    // renamed file, so metadata's iconFileName still matches after
                                    // a collision rename.
                                    importedIconFiles[fileName] = outFile.absolutePath
                                }
                            }
                        }
                        // Expected layout is local_web/<old id>/<relative path>, for example
                        // local_web/12/index.html, which gives old id 12 and relative path
                        // index.html, staged as tmp/12/index.html.
                        entry.name.startsWith("local_web/") && !entry.isDirectory -> {
                            val remainingPath = entry.name.removePrefix("local_web/")
                            val firstSlash = remainingPath.indexOf('/')
                            // firstSlash > 0 requires a non-empty id segment; a name with no
                            // further slash is ignored.
                            if (firstSlash > 0) {
                                val oldProjectId = remainingPath.substring(0, firstSlash).toLongOrNull()
                                val relativePath = remainingPath.substring(firstSlash + 1)
                                // A non-numeric id segment or an unsafe relative path drops the
                                // entry.
                                if (oldProjectId != null && !relativePath.contains("..") && !relativePath.startsWith("/")) {
                                    // The staging folder is recorded the first time an id is seen,
                                    // even if the file is later rejected by the canonical check.
                                    val tmpProjectDir = localWebIdToTmp.getOrPut(oldProjectId) {
                                        File(tmp, oldProjectId.toString())
                                    }
                                    val outFile = File(tmpProjectDir, relativePath)
                                    // Same containment check as for icons, measured against this
                                    // project's staging folder.
                                    if (outFile.canonicalPath.startsWith(tmpProjectDir.canonicalPath + File.separator) ||
                                        outFile.canonicalPath == tmpProjectDir.canonicalPath) {
                                        outFile.parentFile?.mkdirs()
                                        outFile.outputStream().use { os ->
                                            zipIn.copyTo(os)
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Entries that match no branch are skipped here without being read.
                    zipIn.closeEntry()
                    entry = zipIn.nextEntry
                }
            }
            
            // An archive without metadata.json imports nothing.
            if (metadataJson == null) {
                return ImportResult.Failed
            }
            
            // Decoding failure returns Failed.
            val projects = decodeProjectsWithIcons(metadataJson, importedIconFiles)
                ?: return ImportResult.Failed
            
            // Rows are inserted in metadata order; each insert's returned id names the folder that
            // receives that project's staged web files.
            for (p in projects) {
                val oldId = p.id
                // Resetting id to 0 makes the DAO assign a new key, so exported ids never collide
                // with existing rows.
                val newId = dao.insert(p.copy(id = 0))
                val tmpProjectDir = localWebIdToTmp[oldId]
                if (tmpProjectDir != null && tmpProjectDir.exists()) {
                    val finalDir = File(context.filesDir, "local_web/$newId")
                    // Any folder already at the target path is cleared first, so the moved files
                    // do not mix with leftovers.
                    if (finalDir.exists()) {
                        finalDir.deleteRecursively()
                    }
                    // renameTo can fail, for example across file systems; the fallback copies the
                    // tree and then deletes the staging copy.
                    if (!tmpProjectDir.renameTo(finalDir)) {
                        finalDir.mkdirs()
                        tmpProjectDir.copyRecursively(finalDir, overwrite = true)
                        tmpProjectDir.deleteRecursively()
                    }
                }
            }
            
            // Removes staging folders whose ids matched no project in the metadata.
            tmp.deleteRecursively()
            
            AppLogger.i(context, "ProjectTransfer", "ZIP导入成功: ${projects.size}个项目, ${localWebIdToTmp.size}个含本地文件")
            return ImportResult.Success(projects.size)
        } catch (e: Exception) {
            AppLogger.e(context, "ProjectTransfer", "ZIP导入失败: ${e.message}", e)
            // On failure, the staging folder and every icon extracted in this run are removed;
            // delete errors are swallowed so cleanup continues.
            if (tmp.exists()) {
                tmp.deleteRecursively()
            }
            // Only icons written during this import are listed here, so icons of existing projects
            // are not touched.
            for (path in importedIconFiles.values) {
                runCatching { File(path).delete() }
            }
            return ImportResult.Failed
        }
    }
    
    /**
     * Recursively adds every regular file under currentDir as prefix plus its path relative to
     * rootDir. Empty folders produce no entry.
     */
    private fun writeDirToZip(zos: ZipOutputStream, rootDir: File, currentDir: File, prefix: String, depth: Int = 0) {
        // Recursion stops below 50 levels of nesting, and deeper files are left out silently.
        if (depth > 50) return
        // listFiles returns null when the folder cannot be listed, and that folder is skipped.
        val files = currentDir.listFiles() ?: return
        for (f in files) {
            if (f.isDirectory) {
                writeDirToZip(zos, rootDir, f, prefix, depth + 1)
            } else {
                try {
                    // Separators are normalised to "/" as ZIP entry names expect; for example
                    // rootDir .../local_web/5 and file .../local_web/5/js/app.js give "js/app.js".
                    val relativePath = f.relativeTo(rootDir).path.replace("\\", "/")
                    if (relativePath.contains("..")) continue
                    // The full name, such as "local_web/5/js/app.js", is what importFromZip later
                    // parses back into id and relative path.
                    zos.putNextEntry(ZipEntry(prefix + relativePath))
                    f.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                } catch (e: Exception) {
                    // A file that fails is logged and skipped, and the rest of the folder is still
                    // written.
                    Log.w("ProjectTransfer", "跳过无法读取的文件: ${f.name}")
                }
            }
        }
    }
}
