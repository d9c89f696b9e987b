/*
 * Builds a web-wrapper APK from either a remote URL or a local web source (a ZIP or a single HTML
 * file), together with a name and an icon. Edits to the form are copied into SharedPreferences
 * drafts and into a running config JSON, which ConfigJsonBuilder re-merges on each change.
 * Generate first saves the form as an AppProject row. It then, on the IO dispatcher, copies the
 * bundled template.apk, imports or extracts local content into the project directory, calls
 * ApkGenerator, and records GENERATING, GENERATED or FAILED on that row. Other settings hands the
 * current config to OtherSettingsFragment, and a fragment result brings the edited config back to
 * refill the form.
 */
package top.evvivan.toapp

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import top.evvivan.toapp.data.db.AppDatabase
import top.evvivan.toapp.data.db.dao.AppProjectDao
import top.evvivan.toapp.data.db.entity.AppProject
import top.evvivan.toapp.data.db.entity.ProjectStatus
import top.evvivan.toapp.utils.AppLogger
import top.evvivan.toapp.utils.ConfigJsonBuilder
import top.evvivan.toapp.utils.DraftConstants
import top.evvivan.toapp.utils.EdgeToEdgeUtils
import top.evvivan.toapp.utils.LocalWebManager
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

/**
 * Views are bound in onCreateView, so no lateinit view field may be read before it runs. The
 * result launchers are registered as field initialisers, which the Activity Result API requires to
 * happen before the fragment reaches STARTED.
 */
class CreateFragment : Fragment() {

    companion object {
        /**
         * SharedPreferences file holding the form draft; resetCreateStateAndUi removes every key
         * below from it.
         */
        private const val PREFS_NAME = "CreateDraft"
        private const val KEY_URL = "draft_url"
        private const val KEY_NAME = "draft_name"
        private const val KEY_ICON_URI = "draft_icon_uri"
        private const val KEY_CONFIG_JSON = "draft_config_json"
        /**
         * Path of the last generated APK, written by saveLastApkPath.
         */
        private const val KEY_LAST_APK = "last_apk_path"
        /**
         * Value put under entry_source in result bundles; both result listeners ignore a bundle
         * carrying any other value.
         */
        private const val ENTRY_SOURCE_CREATE = "create"
        /**
         * Result key under which a request to clear this form arrives; handled by the second
         * result listener in onCreateView.
         */
        private const val RESULT_CLEAR_CREATE_FORM = "clear_create_form"
    }

    /**
     * Marked internal, which lets other files in the same module read and set these views and
     * fields.
     */
    internal lateinit var etUrl: EditText
    internal lateinit var etAppName: EditText
    internal lateinit var ivIcon: ImageView
    internal lateinit var btnGenerate: Button
    private lateinit var btnOtherSettings: Button
    internal lateinit var btnFetchIcon: Button
    internal lateinit var tvStatus: TextView
    private lateinit var btnSourceUrl: Button
    private lateinit var btnSourceLocal: Button
    internal lateinit var btnPickLocalWeb: Button
    private lateinit var tvLocalWebInfo: TextView
    internal lateinit var btnClearLocalWeb: Button
    private lateinit var llFetchArea: LinearLayout
    private lateinit var tvFetchHint: TextView
    private lateinit var flIconContainer: FrameLayout
    private lateinit var tvTapToUpload: TextView
    internal lateinit var llIconPlaceholder: LinearLayout
    private lateinit var rgLocalSubMode: RadioGroup
    private lateinit var rbZipMode: RadioButton
    private lateinit var rbSingleHtmlMode: RadioButton

    /**
     * Lazy, so requireContext is only called on first use; that first access must happen while the
     * fragment is attached.
     */
    private val db: AppDatabase by lazy { AppDatabase.getDatabase(requireContext()) }
    private val projectDao: AppProjectDao by lazy { db.appProjectDao() }
    /**
     * 0 means no AppProject row exists yet. saveDraft inserts a row and stores the returned id,
     * then updates that row on later calls. updateProjectStatus and the project-directory
     * deletions do nothing while the id is 0.
     */
    internal var currentProjectId: Long = 0L

    /**
     * Icon location as a string: either the absolute path written by saveBitmapToFile or the
     * logoUri read from a returned config. loadBitmapFromUri accepts both plain paths and file or
     * content URIs.
     */
    internal var selectedIconUri: String? = null
    /**
     * Decoded icon handed to ApkGenerator. It is null when the stored location no longer decodes,
     * even if selectedIconUri is set.
     */
    internal var selectedIconBitmap: Bitmap? = null
    /**
     * True only inside resetCreateStateAndUi, so the text watchers skip draft writes while the
     * fields are emptied.
     */
    private var isClearing = false
    private var isLocalMode = false
    internal var localZipUri: Uri? = null
    private var localHtmlUri: Uri? = null
    /**
     * Entry file name for local content, written into the config and passed to ApkGenerator. The
     * single-HTML picker always sets it to index.html.
     */
    internal var localWebEntryFile: String? = null
    private var isSingleHtmlMode: Boolean = false
    /**
     * When set, generateApk extracts from this file path instead of reading localZipUri.
     */
    internal var localZipCachePath: String? = null
    /**
     * When set, generateApk imports this cached copy instead of reading localHtmlUri.
     */
    private var localHtmlCachePath: String? = null
    /**
     * Running merged config JSON. Each updateDraftConfig call passes the previous value back in as
     * the base, so settings returned from OtherSettingsFragment survive later edits to the URL,
     * name or icon.
     */
    private var otherSettingsConfigJson: String? = null

    /**
     * Image picker result. It rejects anything other than JPEG, PNG or WebP and decodes a
     * downsampled copy. It then stores a PNG copy in filesDir and keeps that file's path rather
     * than the picked URI, so later loads read a file owned by the app.
     */
    private val getContent =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
            uri?.let {
                try {
                    AppLogger.i(
                        requireContext(),
                        "CreateFragment",
                        "开始加载图片: $it",
                    )
                    // The MIME check runs before any decode, so unsupported types never reach
                    // BitmapFactory; a null MIME type also counts as unsupported.
                    if (!isSupportedImageFormat(requireContext(), it)) {
                        AppLogger.w(requireContext(), "CreateFragment", "不支持的图片格式")
                        Toast.makeText(
                            requireContext(),
                            "不支持的图片格式，请选择 JPG、PNG 或 WebP",
                            Toast.LENGTH_SHORT,
                        ).show()
                        return@registerForActivityResult
                    }
                    val bitmap = decodeImageSafely(requireContext(), it)
                    if (bitmap != null) {
                        // The bitmap is shown before it is saved. If saveBitmapToFile fails,
                        // selectedIconUri and the draft icon become null while the bitmap is still
                        // displayed and still used for generation.
                        selectedIconBitmap = bitmap
                        ivIcon.setImageBitmap(bitmap)
                        ivIcon.visibility = View.VISIBLE
                        llIconPlaceholder.visibility = View.GONE
                        val savedUri = saveBitmapToFile(bitmap)
                        selectedIconUri = savedUri
                        saveDraftIconUri(savedUri)
                        // Re-merges the config so its logoUri follows the new icon path.
                        updateDraftConfig(etUrl.text.toString(), etAppName.text.toString(), selectedIconUri)
                        AppLogger.i(
                            requireContext(),
                            "CreateFragment",
                            "图片加载成功: $savedUri",
                        )
                    } else {
                        AppLogger.e(requireContext(), "CreateFragment", "图片解码失败")
                        Toast.makeText(
                            requireContext(),
                            "图片解码失败，请尝试其他图片",
                            Toast.LENGTH_SHORT,
                        ).show()
                    }
                } catch (e: OutOfMemoryError) {
                    // OutOfMemoryError is an Error, not an Exception, so it needs this separate
                    // catch; the generic Exception catch below would not handle it.
                    AppLogger.e(requireContext(), "CreateFragment", "图片过大，内存不足", e)
                    Toast.makeText(requireContext(), "图片过大，内存不足", Toast.LENGTH_SHORT)
                        .show()
                } catch (e: SecurityException) {
                    AppLogger.e(
                        requireContext(),
                        "CreateFragment",
                        "没有访问图片的权限",
                        e,
                    )
                    Toast.makeText(
                        requireContext(),
                        "没有访问图片的权限",
                        Toast.LENGTH_SHORT,
                    ).show()
                } catch (e: Exception) {
                    AppLogger.e(
                        requireContext(),
                        "CreateFragment",
                        "加载图片失败: ${e.message}",
                        e,
                    )
                    Toast.makeText(
                        requireContext(),
                        "加载图片失败: ${e.message}",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
        }

    /**
     * ZIP picker using OpenDocument with a MIME list. The picked URI goes to handlePickedZip in a
     * coroutine scoped to the view lifecycle, so the coroutine is cancelled if the view is
     * destroyed first.
     */
    private val pickZipLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@registerForActivityResult

            viewLifecycleOwner.lifecycleScope.launch {
                handlePickedZip(uri)
            }
        }

    /**
     * Single-HTML picker. It reads the display name and size from the provider, accepts the file
     * by extension or MIME type, and records the URI, the fixed entry name and a cache copy. It
     * then shows the name and size on the status row and on the pick button.
     */
    private val pickHtmlLauncher =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri == null) return@registerForActivityResult

            // 获取文件名和文件大小
            var fileName = ""
            // -1 marks an unknown size; the status text then shows ? instead of a formatted size.
            var fileSize = -1L
            try {
                // The metadata query is best effort: any failure leaves the name blank and the
                // size unknown instead of aborting the pick.
                requireContext().contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                        fileName = if (idx >= 0) cursor.getString(idx) ?: "" else ""
                        val sizeIdx = cursor.getColumnIndex(OpenableColumns.SIZE)
                        if (sizeIdx >= 0 && !cursor.isNull(sizeIdx)) {
                            fileSize = cursor.getLong(sizeIdx)
                        }
                    }
                }
            } catch (_: Exception) {
            }
            if (fileName.isBlank()) {
                // Used only when the provider gave no display name; only the part after the last
                // slash is kept.
                fileName = uri.lastPathSegment?.substringAfterLast("/") ?: ""
            }

            // 后缀校验
            val ext = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
            val mime = try { requireContext().contentResolver.getType(uri) } catch (_: Exception) { null }
            // A present extension decides on its own; MIME only counts when there is no extension.
            // Examples: page.HTM gives htm and passes; a file named notes with type text/html
            // passes; a.txt fails even if the provider reports text/html.
            val isHtml = ext == "html" || ext == "htm" ||
                    (ext.isBlank() && (mime == "text/html" || mime == "application/xhtml+xml"))

            if (!isHtml) {
                // A rejected pick also clears the previous single-HTML selection, so Generate then
                // asks for a file again.
                localHtmlUri = null
                localWebEntryFile = null
                localHtmlCachePath = null
                setLocalWebStatus(
                    getString(R.string.local_web_html_invalid),
                    "#EF5350", "#C62828"
                )
                Toast.makeText(
                    requireContext(),
                    getString(R.string.local_web_html_invalid),
                    Toast.LENGTH_SHORT
                ).show()
                return@registerForActivityResult
            }

            // The cache copy made just below may be null; generateApk then falls back to reading
            // this URI.
            localHtmlUri = uri
            // The entry name is fixed, whatever the picked file is called.
            localWebEntryFile = "index.html"

            // 复制到缓存供生成阶段用
            localHtmlCachePath = copyHtmlToCache(uri)

            // 按钮展示可读名+大小
            val sizeStr = if (fileSize >= 0) formatFileSize(fileSize) else "?"
            // The first colour is used in dark mode and the second in light mode, per
            // setLocalWebStatus.
            setLocalWebStatus(
                getString(R.string.local_web_html_ok, fileName, sizeStr),
                "#34C759", "#30D158"
            )
            // 按钮再确认一次
            btnPickLocalWeb.text = getString(R.string.local_web_html_ok, fileName, sizeStr)
            // Shows the clear button, whose handler drops every local selection.
            btnClearLocalWeb.visibility = View.VISIBLE
        }

    /**
     * Detects night mode by masking uiMode. In dark mode it also forces the whole compound
     * drawable tint of the pick button to white, on top of drawing the icon in white.
     */
    private fun applyOtherSettingsButtonStyle() {
        val darkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        applyPickLocalIconTint(darkMode)
        if (darkMode) {
            btnPickLocalWeb.compoundDrawableTintList = ColorStateList.valueOf(Color.WHITE)
        }
    }

    /**
     * Draws the pick button's end icon at runtime: a dashed rounded square with a plus inside,
     * sized in dp so it scales with density. At density 2 this gives a 56 px bitmap, a 4 px inset,
     * a 10 px corner radius, a 3 px outline, dashes of 6 px on and 4 px off, and cross arms
     * reaching 14 px from the centre, drawn 5 px wide.
     */
    private fun applyPickLocalIconTint(isDark: Boolean) {
        val tintColor = if (isDark) Color.WHITE else Color.BLACK
        // 虚线圆角方框 + 十字图标
        val density = resources.displayMetrics.density
        val size = (28 * density).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = tintColor
            style = Paint.Style.STROKE
            strokeCap = Paint.Cap.ROUND
        }
        val dash = 2 * density
        val r = 5f * density
        paint.strokeWidth = 1.5f * density
        paint.pathEffect = DashPathEffect(floatArrayOf(3f * density, dash), 0f)
        // Insetting the rectangle by the gap length keeps the outline's stroke inside the bitmap
        // edges.
        canvas.drawRoundRect(RectF(dash, dash, size - dash, size - dash), r, r, paint)
        // 十字
        paint.strokeWidth = 2.5f * density
        // The path effect is cleared so the cross is drawn solid.
        paint.pathEffect = null
        val center = size / 2f
        val crossLen = 7f * density
        canvas.drawLine(center - crossLen, center, center + crossLen, center, paint)
        canvas.drawLine(center, center - crossLen, center, center + crossLen, paint)
        val drawable = BitmapDrawable(resources, bmp)
        // 保留其他位置的 drawable，图标放在 End 位置
        val drawables = btnPickLocalWeb.compoundDrawablesRelative
        // In the relative array, index 2 is the end slot (order: start, top, end, bottom), so the
        // existing start, top and bottom drawables are kept.
        btnPickLocalWeb.setCompoundDrawablesRelativeWithIntrinsicBounds(
            drawables[0], drawables[1], drawable, drawables[3]
        )
    }

    /**
     * Refills the form from a config returned by OtherSettingsFragment. The URL comes from the
     * first links entry or the top-level url. A sourceType of local switches to local mode, and
     * logoUri either reloads the icon or restores the placeholder. A parse error is swallowed, so
     * whatever was set before the failing step stays set.
     */
    private fun applyReturnedConfig(configJson: String?) {
        if (configJson.isNullOrBlank()) return
        try {
            val obj = JSONObject(configJson)
            val appName = obj.optString("appName", "")
            val url = extractFirstUrl(configJson).orEmpty()
            // Each setText fires the text watchers, which write drafts and re-merge
            // otherSettingsConfigJson; the caller has already set that field to this config.
            etUrl.setText(url)
            etAppName.setText(appName)
            val sourceType = obj.optString("sourceType", "")
            if (sourceType == "local") {
                // Runs after setText(url), and setSourceMode(true) empties the URL field, so in
                // local mode the URL shown ends up empty.
                setSourceMode(true)
                localWebEntryFile = obj.optString("localEntryFile", "index.html")
                    .ifBlank { "index.html" }
                // When the key is missing, the current flag is kept; the result listener has just
                // set that flag from the bundle.
                val savedSingleHtml = obj.optBoolean("localIsSingleHtmlMode", isSingleHtmlMode)
                if (savedSingleHtml) {
                    isSingleHtmlMode = true
                    // The radio listeners are attached by now, so if this changes the checked
                    // state the radio handler runs and clears the other mode's picked file and
                    // status text.
                    rbSingleHtmlMode.isChecked = true
                    btnPickLocalWeb.text = getString(R.string.pick_local_web_html)
                } else {
                    rbZipMode.isChecked = true
                    btnPickLocalWeb.text = getString(R.string.pick_local_web_zip)
                }
            } else {
                setSourceMode(false)
            }
            val logoUri = obj.optString("logoUri", "")
            if (logoUri.isNotBlank()) {
                // 同步保存到草稿
                selectedIconUri = logoUri
                // The draft gets the logo path even if decoding it below fails.
                saveDraftIconUri(logoUri)
                val loadedBitmap = try {
                    loadBitmapFromUri(requireContext(), logoUri)
                } catch (e: Exception) {
                    null
                }
                if (loadedBitmap != null) {
                    selectedIconBitmap = loadedBitmap
                    ivIcon.setImageBitmap(loadedBitmap)
                    ivIcon.visibility = View.VISIBLE
                    llIconPlaceholder.visibility = View.GONE
                } else {
                    selectedIconBitmap = null
                    ivIcon.setImageResource(R.drawable.ic_upload)
                    ivIcon.visibility = View.GONE
                    llIconPlaceholder.visibility = View.VISIBLE
                }
            } else {
                selectedIconUri = null
                selectedIconBitmap = null
                saveDraftIconUri(null)
                ivIcon.setImageResource(R.drawable.ic_upload)
                ivIcon.visibility = View.GONE
                llIconPlaceholder.visibility = View.VISIBLE
            }
        } catch (_: Exception) {
            // ignore
        }
    }

    /**
     * Adds the live mode fields (isLocalMode, localWebEntryFile, isSingleHtmlMode) so every config
     * built here matches the current source mode.
     */
    private fun buildConfigJson(
        name: String,
        url: String,
        existingConfig: String?,
        logoUri: String? = null,
    ): String {
        return ConfigJsonBuilder.buildMergedConfig(
            name,
            url,
            existingConfig,
            logoUri,
            isLocalMode,
            localWebEntryFile,
            isSingleHtmlMode
        )
    }

    /**
     * Power-of-two sample size for BitmapFactory. Example with a 1024 limit: 4000×3000 halves to
     * 2000×1500; at 1 both halves are at least 1024, so the size doubles to 2; at 2, 1000 is below
     * 1024, so the result is 2. A 1500×800 image returns 1, because its half width of 750 is
     * already below the limit.
     */
    private fun calculateSampleSize(width: Int, height: Int, maxDimension: Int): Int {
        var inSampleSize = 1

        if (width > maxDimension || height > maxDimension) {
            val halfWidth = width / 2
            val halfHeight = height / 2

            // Both halves must stay at or above the limit, so the loop stops as soon as either
            // side would drop below it.
            while ((halfWidth / inSampleSize) >= maxDimension &&
                (halfHeight / inSampleSize) >= maxDimension
            ) {
                inSampleSize *= 2
            }
        }

        return inSampleSize
    }

    /**
     * Forgets every local source and cache path and resets the pick button text to the current
     * sub-mode. If a project row exists, it also deletes that project's directory on IO; the
     * deletion is launched and not awaited.
     */
    private fun clearLocalWebSelection() {
        localZipUri = null
        localHtmlUri = null
        localWebEntryFile = null
        localZipCachePath = null
        localHtmlCachePath = null
        tvLocalWebInfo.text = ""
        tvLocalWebInfo.visibility = View.GONE
        btnClearLocalWeb.visibility = View.GONE
        btnPickLocalWeb.text = getString(
            if (isSingleHtmlMode) R.string.pick_local_web_html else R.string.pick_local_web_zip
        )

        if (currentProjectId != 0L) {
            viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                LocalWebManager.deleteProjectDir(requireContext(), currentProjectId)
            }
        }
    }

    /**
     * Each call writes a new timestamped file under cacheDir/local_web_cache. It returns null on
     * any exception, when the resolver gives no stream, or when the copy comes out empty.
     */
    private fun copyHtmlToCache(uri: Uri): String? {
        return try {
            val cacheDir = File(requireContext().cacheDir, "local_web_cache")
            if (!cacheDir.exists()) cacheDir.mkdirs()
            val targetFile = File(cacheDir, "html_${System.currentTimeMillis()}.html")
            requireContext().contentResolver.openInputStream(uri)?.use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            }
            if (targetFile.exists() && targetFile.length() > 0) {
                targetFile.absolutePath
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Decodes in two passes over two streams. The first pass reads only the dimensions; the second
     * decodes with a power-of-two sample size chosen against 1024. A stream can't be rewound after
     * the bounds pass, hence the second openInputStream. Returns null if either stream is
     * unavailable or decoding throws.
     */
    private fun decodeImageSafely(context: Context, uri: Uri): Bitmap? {
        return try {
            val boundsStream = context.contentResolver.openInputStream(uri) ?: return null
            boundsStream.use { inputStream ->
                val options = BitmapFactory.Options().apply {
                    inJustDecodeBounds = true
                }

                // When the bounds can't be read, outWidth and outHeight stay -1, the sample size
                // stays 1, and the full decode is still tried.
                BitmapFactory.decodeStream(inputStream, null, options)

                val maxSize = 1024
                val sampleSize = calculateSampleSize(options.outWidth, options.outHeight, maxSize)

                options.apply {
                    inJustDecodeBounds = false
                    inSampleSize = sampleSize
                    // RGB_565 stores 2 bytes per pixel instead of 4 and has no alpha channel.
                    inPreferredConfig = Bitmap.Config.RGB_565
                }

                context.contentResolver.openInputStream(uri)?.use { decodeStream ->
                    BitmapFactory.decodeStream(decodeStream, null, options)
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Prefers the url of the first element of a non-empty links array, otherwise the top-level
     * url. optString gives an empty string for a missing key, so callers can get "" rather than
     * null. The result is null only for blank input, unparseable JSON, or a first links element
     * that isn't an object.
     */
    private fun extractFirstUrl(configJson: String?): String? {
        if (configJson.isNullOrBlank()) return null
        return try {
            val obj = JSONObject(configJson)
            val links = obj.optJSONArray("links")
            if (links != null && links.length() > 0) {
                links.optJSONObject(0)?.optString("url")
            } else {
                obj.optString("url")
            }
        } catch (_: Exception) {
            null
        }
    }

    private fun fetchIconFromUrl() {
        var url = etUrl.text.toString().trim()
        if (url.isEmpty()) {
            Toast.makeText(
                requireContext(),
                getString(R.string.fetch_icon_invalid_url),
                Toast.LENGTH_SHORT,
            )
                .show()
            return
        }

        val domain = try {
            url.toUri().host ?: url
        } catch (_: Exception) {
            url
        }

        if (domain.isEmpty()) {
            Toast.makeText(
                requireContext(),
                getString(R.string.fetch_icon_invalid_url),
                Toast.LENGTH_SHORT,
            )
                .show()
            return
        }

        AppLogger.i(
            requireContext(),
            "CreateFragment",
            "开始获取图标: $domain",
        )
        tvStatus.text = getString(R.string.fetching_icon)
        btnFetchIcon.isEnabled = false

        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            fetchIconFromUrl(domain)
        }
    }

    /**
     * Integer division truncates below the GB tier: 1536 bytes gives 1 KB, and 5,000,000 gives 4
     * MB. From 1 GiB upward one decimal is shown, so 1610612736 gives 1.5 GB. Locale.US keeps a
     * dot as the decimal separator.
     */
    private fun formatFileSize(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            bytes < 1024 * 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
            else -> String.format(Locale.US, "%.1f GB", bytes / (1024.0 * 1024.0 * 1024.0))
        }
    }

    /**
     * Runs the whole build on IO in the view's lifecycleScope. It saves the draft to obtain a
     * project id and marks it GENERATING, copies the template asset, and prepares the project
     * directory for local modes. It then calls ApkGenerator and records GENERATED with the output
     * path, or FAILED. Each failure branch reports on Main and returns early.
     */
    private fun generateApk(url: String, name: String) {
        AppLogger.i(
            requireContext(),
            "CreateFragment",
            "开始生成APK: name=$name, url=$url, localMode=$isLocalMode",
        )
        tvStatus.text = getString(R.string.status_generating)
        btnGenerate.isEnabled = false

        // 使用 lifecycleScope，视图销毁时自动取消
        val zipUri = localZipUri
        // The local selection is read here on the main thread, before the coroutine starts, so
        // later changes to these fields don't affect this build.
        val htmlUri = localHtmlUri
        val entryFile = localWebEntryFile
        val singleHtml = isSingleHtmlMode
        val zipCachePath = localZipCachePath
        val htmlCachePath = localHtmlCachePath
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            // Must run before the id is read: for a new project, this call performs the insert
            // that sets currentProjectId.
            saveDraft()
            val projectId = currentProjectId
            updateProjectStatus(projectId, ProjectStatus.GENERATING)
            try {
                val context = requireContext()
                AppLogger.i(requireContext(), "CreateFragment", "复制模板文件")
                // Fixed cache path, so each build overwrites the same template copy.
                val templateFile = File(context.cacheDir, "template.apk")

                try {
                    context.assets.open("template.apk").use { input ->
                        FileOutputStream(templateFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                } catch (e: Exception) {
                    AppLogger.e(requireContext(), "CreateFragment", "模板文件复制失败", e)
                    withContext(Dispatchers.Main) {
                        onGenerateApkTemplateMissing()
                    }
                    updateProjectStatus(projectId, ProjectStatus.FAILED)
                    return@launch
                }

                val outputDir = context.getExternalFilesDir(null)
                // Any character other than an ASCII letter, a digit or a CJK ideograph becomes an
                // underscore; for example My App! gives My_App_. The timestamp suffix keeps file
                // names distinct across builds.
                val safeName = name.replace(Regex("[^a-zA-Z0-9\\u4e00-\\u9fa5]"), "_")
                val outputFile =
                    File(outputDir, "ToApp_Gen_${safeName}_${System.currentTimeMillis()}.apk")

                AppLogger.i(
                    requireContext(),
                    "CreateFragment",
                    "输出文件: ${outputFile.absolutePath}",
                )

                // Built with the same merged config and icon path that saveDraft just stored on
                // the row.
                val configJson = buildConfigJson(name, url, otherSettingsConfigJson, selectedIconUri)

                // 方式选择：
                // 1) HTML 单文件模式：导入到项目目录
                // 2) ZIP 模式：解压到项目目录
                // 3) 远程 URL 不设置 projectDir
                var projectDirForGenerate: File? = null

                // The single-HTML branch needs both the mode flag and a picked URI. A local build
                // with a ZIP URI takes the extract branch instead. A remote build leaves
                // projectDirForGenerate null, so ApkGenerator gets no local directory.
                if (isLocalMode && singleHtml && htmlUri != null) {
                    // 优先用缓存的 copy
                    val htmlSrc = if (htmlCachePath != null) {
                        // The cached copy is preferred; it is wrapped as a file URI so
                        // importSingleHtml receives a Uri either way.
                        Uri.fromFile(File(htmlCachePath))
                    } else {
                        htmlUri
                    }
                    val copyOk = LocalWebManager.importSingleHtml(context, projectId, htmlSrc)
                    if (!copyOk) {
                        AppLogger.e(requireContext(), "CreateFragment", "HTML文件拷贝失败")
                        withContext(Dispatchers.Main) {
                            onGenerateApkHtmlExtractFailed()
                        }
                        updateProjectStatus(projectId, ProjectStatus.FAILED)
                        return@launch
                    }
                    // Set only after a successful import, so the emptiness check below applies to
                    // local builds alone.
                    projectDirForGenerate = LocalWebManager.getProjectDir(context, projectId)
                } else if (isLocalMode && zipUri != null) {
                    // ZIP 模式：有缓存文件时从文件解压，否则从 URI 解压
                    val extractedOk = if (zipCachePath != null)
                        LocalWebManager.extractToProjectFromFile(context, projectId, zipCachePath)
                    else
                        LocalWebManager.extractToProject(context, projectId, zipUri)
                    if (!extractedOk) {
                        AppLogger.e(requireContext(), "CreateFragment", "本地网页文件解压失败")
                        withContext(Dispatchers.Main) {
                            onGenerateApkExtractFailed()
                        }
                        updateProjectStatus(projectId, ProjectStatus.FAILED)
                        return@launch
                    }
                    projectDirForGenerate = LocalWebManager.getProjectDir(context, projectId)
                }

                // 本地模式校验项目目录有内容
                if (projectDirForGenerate != null && !LocalWebManager.isLocalWebDirValid(context, projectId)) {
                    // Reached when the import or extraction reported success but
                    // isLocalWebDirValid rejects the project directory.
                    AppLogger.e(requireContext(), "CreateFragment", "本地网页目录为空")
                    withContext(Dispatchers.Main) {
                        onGenerateApkEmptyDir()
                    }
                    updateProjectStatus(projectId, ProjectStatus.FAILED)
                    return@launch
                }

                AppLogger.i(requireContext(), "CreateFragment", "开始生成APK")

                // The trailing lambda receives progress messages and posts them to Main through
                // the fragment's lifecycleScope rather than the view's.
                val success = ApkGenerator.generate(
                    context,
                    templateFile,
                    outputFile,
                    name,
                    url,
                    selectedIconBitmap,
                    configJson,
                    projectDirForGenerate,
                    entryFile,
                ) { message ->
                    lifecycleScope.launch(Dispatchers.Main) {
                        showStatusMessage(message)
                    }
                }

                if (success) {
                    AppLogger.i(
                        requireContext(),
                        "CreateFragment",
                        "APK生成成功: ${outputFile.absolutePath}",
                    )
                    updateProjectStatus(projectId, ProjectStatus.GENERATED, outputFile.absolutePath)
                    // Old cache files are cleaned up only after a successful build.
                    LocalWebManager.cleanupOldCacheFiles(context)
                } else {
                    AppLogger.e(
                        requireContext(),
                        "CreateFragment",
                        "APK生成失败",
                    )
                    updateProjectStatus(projectId, ProjectStatus.FAILED)
                }
                // finishGenerateApk runs on Main for both outcomes; the status write has already
                // been launched in its own scope.
                withContext(Dispatchers.Main) {
                    finishGenerateApk(success, outputFile)
                }
            } catch (e: Exception) {
                // Any other exception, including one thrown inside ApkGenerator, is shown to the
                // user and marks the project FAILED.
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    showGenerateError(e)
                }
                updateProjectStatus(projectId, ProjectStatus.FAILED)
            }
        }
    }

    /**
     * Shares the APK through a FileProvider content URI with a read grant and asks the system to
     * open it as a package archive. The authority packageName.provider must match a provider
     * declared for the app. Returns quietly when the fragment is detached, and shows a toast if
     * getting the URI or starting the activity throws.
     */
    fun installApk(file: File) {
        val context = context ?: return
        try {
            val uri =
                FileProvider.getUriForFile(context, "${context.packageName}.provider", file)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.setDataAndType(uri, "application/vnd.android.package-archive")
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(
                context,
                getString(R.string.install_failed_with_message, e.message ?: ""),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    /**
     * Only JPEG, PNG and WebP pass; a null MIME type from the resolver is rejected.
     */
    private fun isSupportedImageFormat(context: Context, uri: Uri): Boolean {
        return context.contentResolver.getType(uri)?.let { mimeType ->
            mimeType.startsWith("image/") && (
                mimeType == "image/jpeg" ||
                    mimeType == "image/png" ||
                    mimeType == "image/webp"
                )
        } ?: false
    }

    /**
     * Returns the form to an empty remote-URL state and removes every draft key; the database row
     * is left as it is. currentProjectId is zeroed first, so the setSourceMode(false) call below
     * does not delete the previous project's directory.
     */
    fun resetCreateStateAndUi() {
        // 清空所有状态和控件
        currentProjectId = 0L
        otherSettingsConfigJson = null
        selectedIconUri = null
        selectedIconBitmap = null
        localZipUri = null
        localHtmlUri = null
        localWebEntryFile = null
        localZipCachePath = null
        localHtmlCachePath = null
        isSingleHtmlMode = false
        // Raised before any setText, so the watchers don't write the emptied values back as drafts
        // or configs.
        isClearing = true
        etUrl.setText("")
        etAppName.setText("")
        ivIcon.setImageResource(R.drawable.ic_upload)
        ivIcon.visibility = View.GONE
        llIconPlaceholder.visibility = View.VISIBLE
        tvStatus.text = ""
        tvLocalWebInfo.text = ""

        btnPickLocalWeb.text = getString(R.string.pick_local_web_zip)
        rbZipMode.isChecked = true
        rgLocalSubMode.visibility = View.GONE
        // Also resets isLocalMode and the segment button styles; it runs inside the isClearing
        // window.
        setSourceMode(false)

        // 清空所有草稿相关的SharedPreferences
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .remove(KEY_URL)
            .remove(KEY_NAME)
            .remove(KEY_ICON_URI)
            .remove(KEY_CONFIG_JSON)
            .remove(KEY_LAST_APK)
            .apply()
        isClearing = false
    }

    /**
     * Writes a new timestamped PNG into filesDir on each call and returns its absolute path, or
     * null on failure. PNG is lossless, so the quality argument has no effect.
     */
    fun saveBitmapToFile(bitmap: Bitmap): String? {
        return try {
            val file =
                File(requireContext().filesDir, "icon_${System.currentTimeMillis()}.png")
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            file.absolutePath
        } catch (_: Exception) {
            null
        }
    }

    /**
     * 保存草稿到数据库：新项目插入，已有项目更新。
     */
    private suspend fun saveDraft() {
        // The views are read on Main because saveDraft is called from an IO coroutine; in local
        // mode the URL is stored as empty.
        val url = withContext(Dispatchers.Main) { if (isLocalMode) "" else etUrl.text.toString() }
        val name = withContext(Dispatchers.Main) { etAppName.text.toString() }
        // Nothing is stored while both fields are blank, and currentProjectId stays unchanged.
        if (url.isBlank() && name.isBlank()) return

        val config = buildConfigJson(name, url, otherSettingsConfigJson, selectedIconUri)
        // An unparseable config falls back to an empty object, which gives an empty package name
        // and version 1.0.
        val configObj = try {
            JSONObject(config)
        } catch (_: Exception) {
            JSONObject()
        }
        val packageName = configObj.optString("packageName", "")
        val version = configObj.optString("versionName", "1.0")

        // 读现有项目
        val existing = projectDao.getProjectById(currentProjectId)

        // Fields not edited on this screen carry over from the existing row: status, apkPath,
        // createdAt, and iconPath when no icon is selected. A new row starts as DRAFT.
        val project = AppProject(
            id = currentProjectId,
            appName = name,
            url = url,
            packageName = packageName,
            versionName = version,
            iconPath = selectedIconUri ?: existing?.iconPath,
            configJson = config,
            status = existing?.status ?: ProjectStatus.DRAFT,
            apkPath = existing?.apkPath,
            createdAt = existing?.createdAt ?: System.currentTimeMillis(),
            updatedAt = existing?.updatedAt ?: System.currentTimeMillis(),
            localEntryFile = localWebEntryFile ?: existing?.localEntryFile,
            isSingleHtmlMode = isSingleHtmlMode,
        )

        // insert returns the new row id, which becomes currentProjectId; later calls update that
        // row.
        currentProjectId = if (currentProjectId == 0L) {
            projectDao.insert(project)
        } else {
            projectDao.update(project)
            currentProjectId
        }
    }

    /**
     * The draft writers use apply, so each write is queued asynchronously instead of blocking the
     * UI thread.
     */
    private fun saveDraftName(name: String) {
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_NAME, name)
            .apply()
    }

    private fun saveDraftUrl(url: String) {
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_URL, url)
            .apply()
    }

    private fun saveDraftConfig(configJson: String) {
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_CONFIG_JSON, configJson)
            .apply()
    }

    /**
     * A null uri removes the key, which is how SharedPreferences.putString treats null.
     */
    fun saveDraftIconUri(uri: String?) {
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_ICON_URI, uri)
            .apply()
    }

    fun saveLastApkPath(path: String?) {
        requireContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_LAST_APK, path)
            .apply()
    }

    /**
     * 设置本地网页状态文字，按深色/浅色模式选择文字颜色
     */
    fun setLocalWebStatus(text: String, darkColor: String, lightColor: String) {
        tvLocalWebInfo.text = text
        // Colours are parsed with Color.parseColor, so callers pass #RRGGBB strings. The dark or
        // light colour is chosen by the night-mode bits of uiMode.
        val darkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        tvLocalWebInfo.setTextColor(Color.parseColor(if (darkMode) darkColor else lightColor))
        tvLocalWebInfo.visibility = View.VISIBLE
    }

    /**
     * Switches between the remote URL and local web sources. It restyles the two segment buttons,
     * toggles which inputs are visible, and adjusts the name field's top margin. Local mode
     * empties the URL field. Remote mode drops the entry file and the ZIP cache path and, for a
     * saved project, deletes its project directory on IO.
     */
    private fun setSourceMode(local: Boolean) {
        isLocalMode = local
        val density = resources.displayMetrics.density

        if (local) {
            btnSourceUrl.background = ColorDrawable(Color.TRANSPARENT)
            btnSourceUrl.setTextColor(resources.getColor(R.color.text_tertiary, null))
            btnSourceUrl.elevation = 0f
            btnSourceLocal.background = resources.getDrawable(R.drawable.bg_segment_button, null)
            btnSourceLocal.setTextColor(resources.getColor(R.color.text_primary, null))
            btnSourceLocal.elevation = 2f * density

            etUrl.visibility = View.GONE
            // setText fires the URL watcher, so the empty URL is also written to the draft and
            // config unless isClearing is set.
            etUrl.setText("") // 切本地时清空之前的真实URL 防止残留

            // The cast requires etAppName's parent to be a LinearLayout. The top margin is 20 dp
            // in local mode and 12 dp in remote mode.
            val lp = etAppName.layoutParams as LinearLayout.LayoutParams
            lp.topMargin = (20 * density).toInt()
            etAppName.layoutParams = lp

            btnPickLocalWeb.visibility = View.VISIBLE
            rgLocalSubMode.visibility = View.VISIBLE // 显示网页方式切换
            // 恢复本地网页信息
            tvLocalWebInfo.visibility =
                if (tvLocalWebInfo.text.isNotEmpty()) View.VISIBLE else View.GONE
            llFetchArea.visibility = View.GONE
        } else {
            btnSourceUrl.background = resources.getDrawable(R.drawable.bg_segment_button, null)
            btnSourceUrl.setTextColor(resources.getColor(R.color.text_primary, null))
            btnSourceUrl.elevation = 2f * density
            btnSourceLocal.background = ColorDrawable(Color.TRANSPARENT)
            btnSourceLocal.setTextColor(resources.getColor(R.color.text_tertiary, null))
            btnSourceLocal.elevation = 0f

            etUrl.visibility = View.VISIBLE

            val lp = etAppName.layoutParams as LinearLayout.LayoutParams
            lp.topMargin = (12 * density).toInt()
            etAppName.layoutParams = lp

            btnPickLocalWeb.visibility = View.GONE
            rgLocalSubMode.visibility = View.GONE
            tvLocalWebInfo.visibility = View.GONE
            btnClearLocalWeb.visibility = View.GONE
            llFetchArea.visibility = View.VISIBLE

            // Only the entry file and the ZIP cache path are cleared here; the picked URIs and the
            // HTML cache path remain.
            localWebEntryFile = null
            localZipCachePath = null

            // The deletion is launched and not awaited.
            if (currentProjectId != 0L) {
                viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
                    LocalWebManager.deleteProjectDir(requireContext(), currentProjectId)
                }
            }
        }
    }

    /**
     * Rebuilds the merged config with the previous value as its base and saves it as the draft
     * config. A failure while building is swallowed and leaves the previous config in place.
     */
    fun updateDraftConfig(url: String, name: String, logoUri: String?) {
        try {
            otherSettingsConfigJson = buildConfigJson(name, url, otherSettingsConfigJson, logoUri)
            saveDraftConfig(otherSettingsConfigJson!!)
        } catch (_: Exception) {
        }
    }

    private fun updateProjectStatus(
        projectId: Long,
        status: ProjectStatus,
        apkPath: String? = null,
    ) {
        // The row is re-read inside the coroutine and copied, so only status, apkPath and
        // updatedAt change; a null apkPath keeps the stored one.
        if (projectId == 0L) return
        // The fragment's scope, not the view's: the build goes on when Other settings replaces the
        // view, and its final status must still be written.
        lifecycleScope.launch(Dispatchers.IO) {
            val project = projectDao.getProjectById(projectId)
            if (project != null) {
                val updated = project.copy(
                    status = status,
                    apkPath = apkPath ?: project.apkPath,
                    updatedAt = System.currentTimeMillis(),
                )
                projectDao.update(updated)
            }
        }
    }

    /**
     * Restores saved state, binds the views, applies a restored local mode, then wires the click,
     * text and fragment-result listeners.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_create, container, false)

        // 适配底部导航栏
        EdgeToEdgeUtils.applyNavBarBottomPadding(view)

        // 恢复 Fragment 状态
        if (savedInstanceState != null) {
            // 先恢复布尔状态
            isLocalMode = savedInstanceState.getBoolean("isLocalMode", false)
            isSingleHtmlMode = savedInstanceState.getBoolean("isSingleHtmlMode", false)
            localWebEntryFile = savedInstanceState.getString("localWebEntryFile")
            // 恢复URI，校验URI是否仍可访问
            val zipUriStr = savedInstanceState.getString("localZipUri")
            // Each restored URI is tested by opening a stream. One that can't be opened stays
            // null, and a toast asks the user to pick again.
            val htmlUriStr = savedInstanceState.getString("localHtmlUri")

            if (zipUriStr != null) {
                try {
                    val parsed = zipUriStr.toUri()
                    // 测试能否打开文件
                    requireContext().contentResolver.openInputStream(parsed)?.use { }
                    localZipUri = parsed
                } catch (_: Exception) {
                    // URI失效，保持null，强制用户重新选择
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.local_web_uri_expired),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }

            if (htmlUriStr != null) {
                try {
                    val parsed = htmlUriStr.toUri()
                    // 测试能否打开文件
                    requireContext().contentResolver.openInputStream(parsed)?.use { }
                    localHtmlUri = parsed
                } catch (_: Exception) {
                    // URI失效，保持null，强制用户重新选择
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.local_web_uri_expired),
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }

        etUrl = view.findViewById(R.id.etUrl)
        etAppName = view.findViewById(R.id.etAppName)
        ivIcon = view.findViewById(R.id.ivIcon)
        btnGenerate = view.findViewById(R.id.btnGenerate)
        btnOtherSettings = view.findViewById(R.id.btnOtherSettings)
        btnFetchIcon = view.findViewById(R.id.btnFetchIcon)
        tvStatus = view.findViewById(R.id.tvStatus)
        btnSourceUrl = view.findViewById(R.id.btnSourceUrl)
        btnSourceLocal = view.findViewById(R.id.btnSourceLocal)
        btnPickLocalWeb = view.findViewById(R.id.btnPickLocalWeb)
        tvLocalWebInfo = view.findViewById(R.id.tvLocalWebInfo)
        btnClearLocalWeb = view.findViewById(R.id.btnClearLocalWeb)
        llFetchArea = view.findViewById(R.id.llFetchArea)
        tvFetchHint = view.findViewById(R.id.tvFetchHint)
        flIconContainer = view.findViewById(R.id.flIconContainer)
        tvTapToUpload = view.findViewById(R.id.tvTapToUpload)
        llIconPlaceholder = view.findViewById(R.id.llIconPlaceholder)
        rgLocalSubMode = view.findViewById(R.id.rgLocalSubMode)
        rbZipMode = view.findViewById(R.id.rbZipMode)
        rbSingleHtmlMode = view.findViewById(R.id.rbSingleHtmlMode)

        applyOtherSettingsButtonStyle()

        // The restored mode is applied after view binding but before the radio listeners are
        // attached, so checking rbSingleHtmlMode here does not clear the restored ZIP fields.
        if (isLocalMode) {
            setSourceMode(true)
            if (isSingleHtmlMode) rbSingleHtmlMode.isChecked = true
        }

        // Each handler acts only when its button becomes checked: it clears the other mode's
        // picked URI and the status row, and sets the pick button text.
        rbZipMode.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                isSingleHtmlMode = false
                localHtmlUri = null
                btnPickLocalWeb.text = getString(R.string.pick_local_web_zip)
                tvLocalWebInfo.text = ""
                tvLocalWebInfo.visibility = View.GONE
                btnClearLocalWeb.visibility = View.GONE
            }
        }
        rbSingleHtmlMode.setOnCheckedChangeListener { _, checked ->
            if (checked) {
                isSingleHtmlMode = true
                localZipUri = null
                localZipCachePath = null
                btnPickLocalWeb.text = getString(R.string.pick_local_web_html)
                tvLocalWebInfo.text = ""
                tvLocalWebInfo.visibility = View.GONE
                btnClearLocalWeb.visibility = View.GONE
            }
        }

        // 图标选择 - 点击整个区域
        flIconContainer.setOnClickListener {
            getContent.launch("image/*")
        }

        btnFetchIcon.setOnClickListener { fetchIconFromUrl() }
        btnSourceUrl.setOnClickListener { setSourceMode(false) }
        btnSourceLocal.setOnClickListener { setSourceMode(true) }
        btnPickLocalWeb.setOnClickListener {
            if (isSingleHtmlMode) {
                // The picker's MIME filter follows the current sub-mode.
                pickHtmlLauncher.launch(arrayOf("text/html", "application/xhtml+xml"))
            } else {
                pickZipLauncher.launch(arrayOf("application/zip", "application/octet-stream"))
            }
        }
        btnClearLocalWeb.setOnClickListener { clearLocalWebSelection() }

        etUrl.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit saves the raw URL draft and re-merges the config with the current name
                // and icon.
                if (!isClearing) {
                    val text = s?.toString().orEmpty()
                    saveDraftUrl(text)
                    updateDraftConfig(text, etAppName.text.toString(), selectedIconUri)
                }
            }
        })

        etAppName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Mirrors the URL watcher: saves the name draft and re-merges the config.
                if (!isClearing) {
                    val text = s?.toString().orEmpty()
                    saveDraftName(text)
                    updateDraftConfig(etUrl.text.toString(), text, selectedIconUri)
                }
            }
        })

        // Validation before generateApk. A non-empty name is always required. In local mode a
        // picked file for the current sub-mode is required, and the URL is passed as empty. In
        // remote mode a non-empty URL is required. Text is not trimmed, so a name made only of
        // spaces passes.
        btnGenerate.setOnClickListener {
            val name = etAppName.text.toString()
            if (name.isEmpty()) {
                Toast.makeText(
                    requireContext(),
                    getString(R.string.fill_all_fields),
                    Toast.LENGTH_SHORT,
                )
                    .show()
                return@setOnClickListener
            }

            if (isLocalMode) {
                if (isSingleHtmlMode) {
                    // 单文件模式
                    if (localHtmlUri == null) {
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.local_web_html_select_first),
                            Toast.LENGTH_SHORT
                        ).show()
                        return@setOnClickListener
                    }
                } else {
                    // zip模式
                    if (localZipUri == null) {
                        Toast.makeText(
                            requireContext(),
                            getString(R.string.local_web_select_first),
                            Toast.LENGTH_SHORT,
                        ).show()
                        return@setOnClickListener
                    }
                }
                generateApk("", name)
            } else {
                val url = etUrl.text.toString()
                if (url.isEmpty()) {
                    Toast.makeText(
                        requireContext(),
                        getString(R.string.fill_all_fields),
                        Toast.LENGTH_SHORT,
                    ).show()
                    return@setOnClickListener
                }
                generateApk(url, name)
            }
        }

        btnOtherSettings.setOnClickListener {
            // Skips the transaction when the fragment is detached or its state is already saved,
            // since committing then would throw IllegalStateException.
            if (isAdded && !parentFragmentManager.isStateSaved) {
                val name = etAppName.text.toString()
                val url = if (isLocalMode) "" else etUrl.text.toString()
                val config =
                    buildConfigJson(name, url, otherSettingsConfigJson, selectedIconUri)
                // Passes the current merged config, the project id, the entry source tag and the
                // local selection; the config is built with an empty URL in local mode.
                val fragment = OtherSettingsFragment().apply {
                    arguments = Bundle().apply {
                        putString("config_json", config)
                        putLong("project_id", currentProjectId)
                        putString("entry_source", ENTRY_SOURCE_CREATE)
                        putString("local_zip_uri", localZipUri?.toString())
                        putString("local_html_uri", localHtmlUri?.toString())
                        putBoolean("is_single_html_mode", isSingleHtmlMode)
                    }
                }
                // replace with addToBackStack: going back returns to this fragment, and
                // onCreateView runs again, which re-registers the result listeners.
                parentFragmentManager.beginTransaction()
                    .setReorderingAllowed(true)
                    .setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_left,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right,
                    )
                    .replace(R.id.fragment_container, fragment)
                    .addToBackStack(null)
                    .commit()
            }
        }

        // Bound to viewLifecycleOwner, so each new view registers a fresh listener. A result set
        // while the view is gone is held until a listener is registered and started.
        parentFragmentManager.setFragmentResultListener(
            DraftConstants.RESULT_OTHER_SETTINGS_CONFIG,
            viewLifecycleOwner,
        ) { _, bundle ->
            if (bundle.getString("entry_source") != ENTRY_SOURCE_CREATE) return@setFragmentResultListener
            // A missing or blank config is treated as a request to clear the whole form.
            val config = bundle.getString("config_json")
            // 处理返回null
            if (config.isNullOrBlank()) {
                // 视为清空
                resetCreateStateAndUi()
                return@setFragmentResultListener
            }
            // A non-zero project id from the settings screen replaces currentProjectId; 0 keeps
            // the current one.
            val projectId = bundle.getLong("project_id", 0L)
            otherSettingsConfigJson = config
            saveDraftConfig(config)
            if (projectId != 0L) {
                currentProjectId = projectId
            }
            // URIs are overwritten only when present in the bundle; isSingleHtmlMode is always
            // taken from the bundle and defaults to false.
            bundle.getString("local_zip_uri")?.let {
                localZipUri = it.toUri()
            }
            bundle.getString("local_html_uri")?.let {
                localHtmlUri = it.toUri()
            }
            isSingleHtmlMode = bundle.getBoolean("is_single_html_mode", false)
            // Runs last so the form refill sees the updated mode flag and URIs.
            applyReturnedConfig(config)
        }

        // 监听清空表单请求
        parentFragmentManager.setFragmentResultListener(
            RESULT_CLEAR_CREATE_FORM,
            viewLifecycleOwner,
        ) { _, bundle ->
            if (bundle.getString("entry_source") != ENTRY_SOURCE_CREATE) return@setFragmentResultListener
            // A clear request carrying this screen's entry source resets the form the same way as
            // a blank config result.
            resetCreateStateAndUi()
        }


        return view
    }

    /**
     * Saves only the mode flags, the entry file and the URI strings; onCreateView reads the same
     * keys back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("isLocalMode", isLocalMode)
        outState.putBoolean("isSingleHtmlMode", isSingleHtmlMode)
        outState.putString("localWebEntryFile", localWebEntryFile)
        outState.putString("localZipUri", localZipUri?.toString())
        outState.putString("localHtmlUri", localHtmlUri?.toString())
    }
}

/**
 * Decodes an icon from a plain path or a URI string, at full size with no sampling. A missing
 * scheme (as with the absolute paths saveBitmapToFile returns) or an unknown scheme goes to
 * decodeFile with the raw string. file URIs use their path, and content URIs open a resolver
 * stream. Returns null if decoding fails or throws.
 */
internal fun loadBitmapFromUri(context: Context, uriString: String): Bitmap? {
    return try {
        val uri = uriString.toUri()
        when (uri.scheme) {
            null -> BitmapFactory.decodeFile(uriString)
            "file" -> BitmapFactory.decodeFile(uri.path)
            "content" -> context.contentResolver.openInputStream(uri)?.use { stream ->
                BitmapFactory.decodeStream(stream)
            }

            else -> BitmapFactory.decodeFile(uriString)
        }
    } catch (_: Exception) {
        null
    }
}
