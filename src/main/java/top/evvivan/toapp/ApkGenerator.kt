/*
 * Builds a user's app from a template APK in two passes. An editing pass rewrites the manifest,
 * icons and assets and writes an unsigned APK into the cache dir, and a signing pass writes the
 * signed copy to the output file. generate drives the whole flow and reports each stage through
 * onProgress, ending with the output path as its last message. sign is only ever called with a
 * finished unsigned file. The temporary file is deleted on every path, and a failed run also
 * deletes the output file.
 */
package top.evvivan.toapp

import android.content.Context
import android.graphics.Bitmap
import com.android.apksig.ApkSigner
import com.reandroid.apk.ApkModule
import com.reandroid.archive.ByteInputSource
import org.json.JSONObject
import top.evvivan.toapp.utils.AppLogger
import top.evvivan.toapp.utils.PackageNameUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.KeyStore
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.regex.Pattern

/**
 * Turns the template APK into the user's app: manifest package and versionName from the config,
 * label = app name, launcher icon = the given bitmap, the config as assets/config.json and, for a
 * local project, its web files under assets/www/. The result is signed (v1 + v2) with the key that
 * ships in the app's assets.
 */
object ApkGenerator {
    /**
     * Log tag shared by the success and failure messages in generate.
     */
    private const val TAG = "ApkGenerator"
    /**
     * Archive path that the merged config JSON is written to inside the generated APK.
     */
    const val CONFIG_ASSET = "assets/config.json"
    /**
     * Prefix for every local project file, so a project's relative paths are kept below this
     * folder.
     */
    const val WEB_ASSETS_DIR = "assets/www/"
    /**
     * Read through context.assets, so it must be packaged in this app's own assets folder.
     */
    private const val KEYSTORE_ASSET = "signing.p12"
    /**
     * Alias used both for the private key and for its certificate chain.
     */
    private const val KEY_ALIAS = "toapp"
    /**
     * The same password opens the store and the key entry.
     */
    private val KEYSTORE_PASSWORD = "toapp-signing".toCharArray()
    /**
     * Matches signature entries directly under META-INF, e.g. META-INF/CERT.RSA or
     * META-INF/MANIFEST.MF. They are removed so the template's old signature is not carried into
     * the new file; the signer writes fresh ones.
     */
    private val OLD_SIGNATURE = Pattern.compile("^META-INF/.*\\.(SF|RSA|DSA|EC|MF)$")

    /**
     * Writes the signed APK to [outputFile]. Returns false, with the reason logged, when the
     * template is missing or unreadable or any step fails.
     */
    fun generate(
        context: Context,
        templateFile: File,
        outputFile: File,
        appName: String,
        url: String,
        icon: Bitmap?,
        configJson: String,
        projectDir: File?,
        entryFile: String?,
        onProgress: ((String) -> Unit)? = null
    ): Boolean {
        // The millisecond timestamp keeps runs started at different times from writing the same
        // temp file. The finally block removes it whether the run succeeds or fails.
        val unsigned = File(context.cacheDir, "unsigned_${System.currentTimeMillis()}.apk")
        return try {
            onProgress?.invoke("正在读取模板…")
            // A malformed configJson throws here, before the template is opened, and the run
            // returns false.
            val config = JSONObject(configJson)
            // A url that is already in the config wins over the url argument.
            if (!config.has("url")) config.put("url", url)
            if (projectDir != null && !entryFile.isNullOrBlank()) config.put("localEntryFile", entryFile)
            // A missing or blank packageName in the config falls back to one generated from
            // appName, and versionName falls back to 1.0 in the same way.
            val packageName = config.optString("packageName").ifBlank { PackageNameUtils.generatePackageName(appName) }
            val versionName = config.optString("versionName").ifBlank { "1.0" }

            // use closes the module once the unsigned file is written, which is before signing
            // reads that file.
            ApkModule.loadApkFile(templateFile).use { module ->
                onProgress?.invoke("正在写入应用信息…")
                val manifest = module.androidManifest
                manifest.setPackageName(packageName)
                manifest.setVersionName(versionName)
                manifest.setApplicationLabel(appName)
                // Done before writeApk, so the unsigned file holds no stale signature entries.
                module.zipEntryMap.removeIf(OLD_SIGNATURE)

                if (icon != null) {
                    onProgress?.invoke("正在写入图标…")
                    // Encoded once and reused for every icon file. PNG is lossless, so the quality
                    // value of 100 has no effect.
                    val png = ByteArrayOutputStream().also { icon.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
                    // An id of 0 means the manifest names no such icon, so it is skipped. Each
                    // file that listResFiles returns for the icon and round-icon ids is
                    // overwritten under its existing path with the same PNG bytes.
                    listOf(manifest.iconResourceId, manifest.roundIconResourceId).filter { it != 0 }.forEach { id ->
                        module.listResFiles(id, null).forEach { res -> module.add(ByteInputSource(png, res.filePath)) }
                    }
                }

                onProgress?.invoke("正在写入配置…")
                // Written after the url and localEntryFile merge above, so the shipped config
                // includes them. Encoded as UTF-8.
                module.add(ByteInputSource(config.toString().toByteArray(Charsets.UTF_8), CONFIG_ASSET))
                // Paths are relative to projectDir with forward slashes on any host. For example,
                // projectDir/css/app.css becomes assets/www/css/app.css.
                projectDir?.walkTopDown()?.filter { it.isFile }?.forEach { file ->
                    module.add(ByteInputSource(file.readBytes(), WEB_ASSETS_DIR + file.relativeTo(projectDir).invariantSeparatorsPath))
                }
                module.writeApk(unsigned)
            }

            onProgress?.invoke("正在签名…")
            // Reads the file that the closed module wrote, so signing must stay after the use
            // block.
            sign(context, unsigned, outputFile)
            onProgress?.invoke(outputFile.absolutePath)
            AppLogger.i(context, TAG, "APK生成完成: ${outputFile.absolutePath}, 包名=$packageName")
            true
        } catch (e: Exception) {
            AppLogger.e(context, TAG, "APK生成失败: ${e.message}", e)
            // Clears a partly written output so a failed run does not leave a broken APK at that
            // path. If the output was never created, this does nothing.
            outputFile.delete()
            false
        } finally {
            unsigned.delete()
        }
    }

    private fun sign(context: Context, input: File, output: File) {
        // PKCS12 matches the format of the keystore shipped in assets.
        val keyStore = KeyStore.getInstance("PKCS12")
        context.assets.open(KEYSTORE_ASSET).use { keyStore.load(it, KEYSTORE_PASSWORD) }
        // A missing alias or a non-private-key entry makes this cast throw, and generate turns
        // that into false.
        val key = keyStore.getKey(KEY_ALIAS, KEYSTORE_PASSWORD) as PrivateKey
        val certificates = keyStore.getCertificateChain(KEY_ALIAS).map { it as X509Certificate }
        // The signer name CERT becomes the base name of the v1 signature files, such as
        // META-INF/CERT.SF.
        val signer = ApkSigner.SignerConfig.Builder("CERT", key, certificates).build()
        // The signer writes straight to the output path, so its folder has to exist first.
        output.parentFile?.mkdirs()
        // v1 is JAR signing, which older Android versions check. v2 is the whole-file APK
        // signature that newer versions verify.
        ApkSigner.Builder(listOf(signer))
            .setInputApk(input)
            .setOutputApk(output)
            .setV1SigningEnabled(true)
            .setV2SigningEnabled(true)
            .build()
            .sign()
    }
}
