/*
 * Shows the user's saved projects and lets them open, export or delete one. It collects the view
 * model's project flow and renders it as a single-column list on narrow screens or a 2- or
 * 3-column grid on wider ones, switching to an empty-state text when there are no projects.
 * Tapping a card opens OtherSettingsFragment, and a long press offers export or delete. Export
 * runs in two phases: exportProject builds a ZIP in memory and stores it in pendingExportContent,
 * then opens the system save dialog, whose callback saveExportedProject writes those bytes to the
 * chosen URI.
 */
package top.evvivan.toapp

import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import top.evvivan.toapp.data.db.AppDatabase
import top.evvivan.toapp.data.db.entity.AppProject
import top.evvivan.toapp.ui.dialog.DialogHelper
import top.evvivan.toapp.ui.viewmodel.HomeViewModel
import top.evvivan.toapp.utils.AppLogger
import top.evvivan.toapp.utils.EdgeToEdgeUtils
import top.evvivan.toapp.utils.LocalWebManager
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * 应用列表页 Fragment
 *
 * 显示已创建的项目列表
 *
 * 核心功能：
 * - 显示项目列表：从数据库加载所有 AppProject
 * - 自适应布局：根据屏幕宽度自动选择列表或网格布局
 *   - < 600dp（手机）：垂直线性列表（1列）
 *   - >= 600dp（平板）：网格布局（2列）
 *   - >= 840dp（大平板）：网格布局（3列）
 * - 设置项目：点击卡片跳转到项目设置页面（OtherSettingsFragment）
 * - 导出/删除：通过长按卡片显示操作菜单，支持导出为 .toapp 文件或删除项目
 * - 空状态处理：项目列表为空时显示提示文本
 *
 * @see AppAdapter RecyclerView 适配器
 * @see HomeViewModel 数据加载逻辑
 */
class HomeFragment : Fragment() {

    /** 项目列表控件 */
    private lateinit var recyclerView: RecyclerView
    /** 空状态提示文本 */
    private lateinit var tvEmpty: android.widget.TextView
    /** RecyclerView 适配器 */
    private lateinit var appAdapter: AppAdapter
    /** 首页 ViewModel */
    private val viewModel: HomeViewModel by viewModels()
    /**
     * Bridges the two export phases: exportProject sets it before launching the picker, and
     * saveExportedProject reads it when the URI comes back. It stays set until the next export
     * overwrites it.
     */
    private var pendingExportContent: ByteArray? = null
    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the fragment reaches STARTED. If the user cancels the picker, the uri is null and
     * nothing is written.
     */
    private val exportLauncher = registerForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.CreateDocument("application/octet-stream")
    ) { uri ->
        uri ?: return@registerForActivityResult
        // Writing is deferred to here because the destination is only known once the user has
        // picked a file.
        saveExportedProject(uri)
    }

    /**
     * 创建 Fragment 视图
     *
     * 初始化 RecyclerView、设置布局管理器、创建适配器、观察项目数据
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        val view = inflater.inflate(R.layout.fragment_home, container, false)

        // 初始化控件
        recyclerView = view.findViewById(R.id.recyclerView)
        tvEmpty = view.findViewById(R.id.tvEmpty)

        // 首页列表避让底部导航栏
        EdgeToEdgeUtils.applyNavBarBottomPadding(recyclerView)

        // 设置自适应布局管理器（根据屏幕宽度选择列表或网格）
        recyclerView.layoutManager = createAdaptiveLayoutManager()
        // The decoration only adds offsets under a GridLayoutManager with more than one span, so
        // it has no effect in the phone list layout.
        recyclerView.addItemDecoration(
            GridHorizontalSpacingDecoration(
                resources.getDimensionPixelSize(R.dimen.home_grid_card_spacing)
            )
        )

        // 创建 RecyclerView 适配器
        appAdapter = AppAdapter(
            emptyList(),
            // 点击卡片：跳转到项目设置页面
            onItemClick = { appInfo ->
                // 安全检查：确保 Fragment 可以安全执行事务
                if (isAdded && !parentFragmentManager.isStateSaved) {
                    // Only reached when the fragment is attached and its state is not yet saved,
                    // because commit() after onSaveInstanceState throws IllegalStateException.
                    val fragment = OtherSettingsFragment()
                    // Bundle 参数：传递项目 ID 和配置 JSON
                    val args = Bundle().apply {
                        // The card's configJson and projectId come from the AppProject mapping in
                        // observeProjects.
                        putString("config_json", appInfo.configJson)    // 项目配置
                        putLong("project_id", appInfo.projectId)        // 项目 ID
                        // ENTRY_SOURCE_HOME is the companion constant "home".
                        putString("entry_source", ENTRY_SOURCE_HOME)    // 入口来源：首页
                    }
                    fragment.arguments = args
                    // The four animations are enter, exit, popEnter and popExit. Because the
                    // replace is added to the back stack, pressing back recreates this fragment's
                    // view, which runs onCreateView and observeProjects again.
                    parentFragmentManager.beginTransaction()
                        .setReorderingAllowed(true)                              // 允许事务重排序
                        .setCustomAnimations(
                            R.anim.slide_in_right,
                            R.anim.slide_out_left,
                            R.anim.slide_in_left,
                            R.anim.slide_out_right
                        )
                        .replace(R.id.fragment_container, fragment)              // 替换主容器
                        .addToBackStack(null)                                    // 返回栈支持返回键
                        .commit()
                }
            },
            // 长按卡片：显示导出/删除操作菜单
            onItemLongClick = { appInfo -> showProjectOptionsDialog(appInfo) }
        )
        // The adapter starts with an empty list, and the first flow emission fills it.
        recyclerView.adapter = appAdapter

        // 观察 ViewModel Flow，自动响应项目列表变化
        observeProjects()

        // Collection starts in observeProjects, so the list appears only once the view lifecycle
        // reaches STARTED.
        return view
    }

    /**
     * 网格布局横向统一间距。
     *
     * 根据列索引分配左右间距，避免首尾整列 padding 叠加造成外侧空白过大。
     */
    internal class GridHorizontalSpacingDecoration(
        private val spacingPx: Int
    ) : RecyclerView.ItemDecoration() {
        /**
         * The spacing is split so that each column gets the same total horizontal inset. With
         * spacingPx = 12 and 3 columns, column 0 gets left 12 and right 4, column 1 gets 8 and 8,
         * and column 2 gets 4 and 12. Each cell loses 16px, the gaps between columns are 4+8 = 12,
         * and both outer edges are 12. Because of integer division, the splits can be off by a
         * pixel when spacingPx is not a multiple of spanCount.
         */
        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: RecyclerView.State
        ) {
            // A zero or negative dimension means no offsets at all.
            if (spacingPx <= 0) return
            val layoutManager = parent.layoutManager as? GridLayoutManager ?: return
            val spanCount = layoutManager.spanCount
            // A single-span grid behaves like the list, so no horizontal offsets are applied.
            if (spanCount <= 1) return
            val lp = view.layoutParams as? GridLayoutManager.LayoutParams ?: return
            // spanIndex is the item's starting column, from 0 to spanCount - 1.
            val column = lp.spanIndex
            outRect.left = spacingPx - (column * spacingPx / spanCount)
            outRect.right = ((column + 1) * spacingPx) / spanCount
        }
    }

    /**
     * 创建自适应布局管理器
     *
     * 根据屏幕宽度返回不同的布局管理器：
     * - < 600dp（手机）：线性列表（垂直单列）
     * - >= 600dp（平板）：网格布局（2列）
     * - >= 840dp（大平板）：网格布局（3列）
     *
     * @return RecyclerView.LayoutManager 自适应布局管理器
     */
    private fun createAdaptiveLayoutManager(): RecyclerView.LayoutManager {
        // This is read each time the view is created, so a configuration change that recreates the
        // view picks the new column count.
        val screenWidthDp = resources.configuration.screenWidthDp
        return when {
            // The wider threshold is tested first; if the checks were swapped, 840dp and wider
            // would also match the 600 branch and get only 2 columns.
            screenWidthDp >= 840 -> GridLayoutManager(requireContext(), 3)  // 大平板：3列网格
            screenWidthDp >= 600 -> GridLayoutManager(requireContext(), 2)  // 平板：2列网格
            else -> LinearLayoutManager(requireContext())                   // 手机：线性列表
        }
    }

    /**
     * 观察 ViewModel 中的项目列表
     *
     * 将 AppProject 记录转换为 AppInfo 显示对象列表，更新适配器
     * 如果列表为空，显示空状态提示
     */
    private fun observeProjects() {
        // Scoping to viewLifecycleOwner cancels collection when the view is destroyed, so a stale
        // view is never updated after navigating away and back.
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels the collector when the view drops below STARTED and starts
            // a fresh collect each time it returns to STARTED.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                viewModel.allProjects.collect { projects ->
                    if (projects.isEmpty()) {
                        // 无项目记录：显示空状态提示
                        recyclerView.visibility = View.GONE
                        // When the list is empty, updateData is not called, so the adapter keeps
                        // its previous items while hidden.
                        tvEmpty.visibility = View.VISIBLE
                    } else {
                        // 有项目记录：格式化数据并更新界面
                        recyclerView.visibility = View.VISIBLE
                        // Both visibilities are set on every emission, so a change between empty
                        // and non-empty in either direction flips the views.
                        tvEmpty.visibility = View.GONE
                        val appList = projects.map { project ->
                            // 格式化创建时间为可读字符串
                            val date = java.util.Date(project.createdAt)
                            // createdAt is passed to Date(long), so it is read as epoch
                            // milliseconds and formatted in the device's default locale and time
                            // zone.
                            val formatter = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.getDefault())
                            AppInfo(
                                name = project.appName,
                                time = formatter.format(date),
                                file = project.apkPath?.let { File(it) },
                                logoUri = project.iconPath,
                                configJson = project.configJson,
                                status = project.status,
                                projectId = project.id,
                                isLocalWeb = LocalWebManager.isLocalWebProject(project.configJson)
                            )
                        }
                        // The full mapped list is handed over on each emission; the view is not
                        // patched item by item.
                        appAdapter.updateData(appList)
                    }
                }
            }
        }
    }

    // ==================== toApp 导出 ====================

    /**
     * 导出项目为 .toapp 文件（ZIP 格式）
     *
     * 从数据库加载项目信息，在 IO 协程中构建 ZIP 并弹出系统文件保存对话框。
     *
     * @param appInfo 要导出的项目信息
     */
    private fun exportProject(appInfo: AppInfo) {
        // Logged on the main thread before any work starts, so it also records attempts that fail
        // later.
        AppLogger.i(requireContext(), "HomeFragment", "开始导出项目: ${appInfo.name}, projectId=${appInfo.projectId}")
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val db = AppDatabase.getDatabase(requireContext())
                // The withContext block yields the ZIP bytes, or null when the project row is
                // missing.
                pendingExportContent = withContext(Dispatchers.IO) {
                    // A missing project gives null, and the check after this block then ends the
                    // export silently with no toast.
                    val project = db.appProjectDao().getProjectById(appInfo.projectId) ?: return@withContext null
                    val configJson = project.configJson

                    // Schema 2 is used for ordinary projects. Schema 3 is chosen only for
                    // local-web projects whose directory holds at least one entry. A local-web
                    // project with no files falls through to a downgraded schema 2 export.
                    val isLocal = configJson != null && LocalWebManager.isLocalWebProject(configJson)
                    if (!isLocal) {
                        return@withContext createSingleProjectZip(project, 2, configJson)
                    }

                    val projectDir = LocalWebManager.getProjectDir(requireContext(), project.id)
                    // listFiles() returns null for a non-directory or on an I/O error; "== true"
                    // treats that null as empty.
                    val hasLocalWebContent = projectDir.exists() && projectDir.isDirectory && (projectDir.listFiles()?.isNotEmpty() == true)
                    if (hasLocalWebContent) {
                        return@withContext createSingleProjectZip(project, 3, configJson)
                    }

                    // 离线文件缺失：提示后按普通项目导出
                    withContext(Dispatchers.Main) {
                        // Toasts must be shown on the main thread, so this switches out of IO just
                        // for the message and then continues the export.
                        Toast.makeText(requireContext(), getString(R.string.local_web_export_missing), Toast.LENGTH_LONG).show()
                    }
                    // The sourceType key is dropped from the exported config. If parsing fails,
                    // the original string is kept unchanged.
                    val downgradedConfig = try {
                        JSONObject(configJson).apply { remove("sourceType") }.toString()
                    } catch (_: Exception) {
                        configJson
                    }
                    // The downgraded config is passed as effectiveConfigJson, so it is what goes
                    // into metadata.json.
                    createSingleProjectZip(project, 2, downgradedConfig)
                }
                // Returns with no message; pendingExportContent is now null, so a stale picker
                // result would also write nothing.
                if (pendingExportContent == null) return@launch
                // The file name is the project name, an underscore, a timestamp in yyyyMMdd_HHmmss
                // form, and the .toapp suffix.
                val fileName = "${appInfo.name}_${
                    java.text.SimpleDateFormat("yyyyMMdd_HHmmss", java.util.Locale.getDefault())
                        .format(java.util.Date())
                }.toapp"
                AppLogger.i(requireContext(), "HomeFragment", "导出成功: ${appInfo.name}, 文件=$fileName")
                // This only opens the save dialog with the suggested name; the bytes are written
                // later in saveExportedProject.
                exportLauncher.launch(fileName)
            } catch (e: Exception) {
                // Catches database, ZIP and file errors thrown inside the IO block, because
                // withContext rethrows them here on the main thread.
                AppLogger.e(requireContext(), "HomeFragment", "导出失败: ${appInfo.name}", e)
                Toast.makeText(requireContext(), getString(R.string.export_project_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * 将待导出内容写入用户选择的文件
     */
    private fun saveExportedProject(uri: Uri) {
        // With no pending bytes there is nothing to write, so no toast is shown either.
        val content = pendingExportContent ?: return
        // Writing runs on IO, and each toast switches back to Main.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            try {
                // use closes the output stream even when write throws, and that exception then
                // reaches the failure toast.
                requireContext().contentResolver.openOutputStream(uri)?.use { os ->
                    os.write(content)
                }
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), getString(R.string.export_project_success), Toast.LENGTH_SHORT).show()
                }
            } catch (_: Exception) {
                withContext(Dispatchers.Main) {
                    Toast.makeText(requireContext(), getString(R.string.export_project_failed), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * 将单个项目打包为 ZIP 字节数组
     *
     * 包含 metadata.json、图标文件、离线项目可选的文件部分。
     * 调用线程：IO 协程
     */
    private fun createSingleProjectZip(project: AppProject, schemaVersion: Int, effectiveConfigJson: String?): ByteArray {
        val baos = ByteArrayOutputStream()
        // A null effectiveConfigJson falls back to the stored config.
        val configToExport = effectiveConfigJson ?: project.configJson
        // 仅 schema 3 导出离线文件
        val includeLocalWeb = configToExport?.let { LocalWebManager.isLocalWebProject(it) } == true &&
            schemaVersion == 3
        // Local-web files are included only when the config is local-web and schemaVersion is 3,
        // so the downgraded schema 2 path never includes them.
        ZipOutputStream(baos).use { zos ->
            // metadata.json
            val projectJson = JSONObject().apply {
                // The importer matches local_web/<id>/ entries to the project by this id.
                put("id", project.id)
                put("appName", project.appName)
                put("url", project.url)
                put("packageName", project.packageName)
                put("versionName", project.versionName)
                // Only the base file name is stored; it matches the icons/ entry name written
                // below.
                put("iconFileName", project.iconPath?.let { File(it).name } ?: "")
                put("configJson", configToExport ?: "")
            }
            // Projects are wrapped in an array even though there is only one, so a single export
            // uses the same layout as an array of many.
            val projectsArray = JSONArray().apply { put(projectJson) }
            val metadata = JSONObject().apply {
                // schema_version is 2 or 3, as chosen by exportProject.
                put("schema_version", schemaVersion)
                put("exported_at", System.currentTimeMillis())
                put("projects", projectsArray)
            }
            // metadata.json is written first, and each entry is closed before the next one is
            // started.
            zos.putNextEntry(ZipEntry("metadata.json"))
            zos.write(metadata.toString().toByteArray(Charsets.UTF_8))
            zos.closeEntry()

            // 图标文件（可选）
            val iconFile = project.iconPath?.let { File(it) }
            // The icon is copied only if it is an existing regular file; otherwise iconFileName
            // may name a file that has no entry in the archive.
            if (iconFile != null && iconFile.exists() && iconFile.isFile) {
                zos.putNextEntry(ZipEntry("icons/${iconFile.name}"))
                iconFile.inputStream().use { it.copyTo(zos) }
                zos.closeEntry()
            }

            if (includeLocalWeb) {
                // The directory is checked again here because its state was checked earlier on a
                // separate call; if it is now missing, the export continues with metadata and icon
                // only.
                val projectDir = LocalWebManager.getProjectDir(requireContext(), project.id)
                if (projectDir.exists() && projectDir.isDirectory && (projectDir.listFiles()?.isNotEmpty() == true)) {
                    // The same directory is passed as both root and current, so paths are relative
                    // to its contents. For project 7, a file at css/a.css becomes
                    // local_web/7/css/a.css.
                    writeLocalWebDirToZip(zos, projectDir, projectDir, "local_web/${project.id}/")
                } else {
                    Log.w("HomeFragment", "Local web directory missing or empty for project ${project.id}, exporting without local web content")
                }
            }
        }
        // This is read only after use has closed the ZipOutputStream, because closing writes the
        // central directory; bytes taken before that would not form a complete archive.
        return baos.toByteArray()
    }

    /**
     * 递归将目录内容写入 ZipOutputStream
     *
     * @param zos         ZipOutputStream
     * @param rootDir     递归根目录（用于计算相对路径）
     * @param currentDir  当前递归目录
     * @param entryPrefix ZIP entry 前缀（如 "local_web/{projectId}/"）
     * @param depth       递归深度（防止符号链接导致死循环）
     */
    private fun writeLocalWebDirToZip(zos: ZipOutputStream, rootDir: File, currentDir: File, entryPrefix: String, depth: Int = 0) {
        // Recursion stops below 51 levels, so anything deeper is silently left out.
        if (depth > 50) return  // 防止深层递归
        // A directory that cannot be listed is skipped rather than failing the export.
        val children = currentDir.listFiles() ?: return
        for (child in children) {
            if (child.isDirectory) {
                // Directories get no entry of their own, so empty directories do not appear in the
                // archive.
                writeLocalWebDirToZip(zos, rootDir, child, entryPrefix, depth + 1)
            } else {
                try {
                    // Backslashes are normalized so entry names always use "/" separators.
                    val relativePath = child.relativeTo(rootDir).path.replace("\\", "/")
                    // Any relative path containing "..", including a plain file name such as a..b,
                    // is left out.
                    if (relativePath.contains("..")) continue
                    zos.putNextEntry(ZipEntry("$entryPrefix$relativePath"))
                    child.inputStream().use { it.copyTo(zos) }
                    zos.closeEntry()
                } catch (_: Exception) {
                    // A file that fails to read is logged and skipped, and the loop continues with
                    // its siblings.
                    Log.w("HomeFragment", "跳过无法读取的文件: ${child.name}")
                }
            }
        }
    }

    /**
     * 显示单个项目的操作选项
     *
     * 导出项目包含完整配置和图标的 .toapp 文件，或删除项目。
     */
    private fun showProjectOptionsDialog(appInfo: AppInfo) {
        // The primary button leads to export and the secondary button leads to delete
        // confirmation; cancelable lets the dialog be dismissed with neither.
        DialogHelper.showAlertDialog(
            context = requireContext(),
            lifecycleOwner = viewLifecycleOwner,
            title = appInfo.name,
            message = getString(R.string.project_options_message),
            primaryButtonText = getString(R.string.action_export_project),
            secondaryButtonText = getString(R.string.action_delete_project),
            cancelable = true,
            onPrimaryClick = { exportProject(appInfo) },
            onSecondaryClick = { showDeleteConfirmDialog(appInfo) }
        )
    }

    /**
     * 显示删除确认对话框
     *
     * 用户确认后执行删除操作。
     */
    private fun showDeleteConfirmDialog(appInfo: AppInfo) {
        // deleteProject runs only through onSecondaryClick; the primary "no" handler does nothing.
        DialogHelper.showAlertDialog(
            context = requireContext(),
            lifecycleOwner = viewLifecycleOwner,
            title = getString(R.string.confirm_delete_title),
            message = getString(R.string.confirm_delete_message, appInfo.name),
            primaryButtonText = getString(R.string.confirm_delete_no),
            dangerButtonText = getString(R.string.confirm_delete_yes),
            cancelable = true,
            onPrimaryClick = { },
            onSecondaryClick = { deleteProject(appInfo) }
        )
    }

    /**
     * 删除项目
     *
     * 从数据库删除项目记录，同时清理关联的 APK 文件、图标文件和离线文件。
     */
    private fun deleteProject(appInfo: AppInfo) {
        // Deletion runs in the view's lifecycle scope, so it is cancelled if the view is destroyed
        // before it finishes.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val db = AppDatabase.getDatabase(requireContext())
                // The database row is removed first, so the observed project flow drops the card
                // even if a later file cleanup throws.
                withContext(Dispatchers.IO) {
                    // 删除数据库记录
                    db.appProjectDao().deleteById(appInfo.projectId)
                    // 删除本地离线项目目录
                    LocalWebManager.deleteProjectDir(requireContext(), appInfo.projectId)
                    // 删除 APK 文件
                    appInfo.file?.let { if (it.exists()) it.delete() }
                    // 删除图标文件
                    appInfo.logoUri?.let { path ->
                        val iconFile = File(path)
                        // logoUri is treated as a plain file path here, the same value that was
                        // mapped from iconPath.
                        if (iconFile.exists()) iconFile.delete()
                    }
                    // 清理导入临时目录
                    val tmpDir = File(requireContext().filesDir, "local_web_import_tmp")
                    // This removes the entire shared import temp directory, not just files for
                    // this project.
                    if (tmpDir.exists()) tmpDir.deleteRecursively()
                }
                // Back on the main thread after withContext, so the toast can be shown directly.
                Toast.makeText(requireContext(), getString(R.string.delete_project_success), Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(requireContext(), getString(R.string.delete_project_failed), Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Holds the entry-source value passed to OtherSettingsFragment.
     */
    companion object {
        /**
         * Sent as entry_source when a card is tapped on this screen.
         */
        private const val ENTRY_SOURCE_HOME = "home"
    }
}
