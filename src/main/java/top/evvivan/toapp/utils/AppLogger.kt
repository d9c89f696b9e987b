/*
 * Writes timestamped log entries to a text file under the app's external files directory and
 * mirrors warnings and errors to Logcat. Writing, rotating and clearing all run on one background
 * writer thread, so they happen in submission order without interleaving. init stores the
 * application context and installs a default uncaught-exception handler. That handler writes a
 * crash report, waits up to two seconds for it to reach disk, then passes the crash to the
 * previously installed handler. When the live file passes its size cap it is renamed to a
 * timestamped archive, keeping the five newest archives, and in-app viewing reads only the file's
 * tail.
 */
package top.evvivan.toapp.utils

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.io.RandomAccessFile
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * 应用内日志记录器
 * 将日志写入到应用目录，方便用户导出分析
 */
object AppLogger {
    private const val LOG_FILE = "app_log.txt"
    private const val LOG_DIR = "logs"
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; compared against the live file only, archives are not
     * counted.
     */
    private const val MAX_LOG_SIZE = 5 * 1024 * 1024 // 5MB

    /**
     * DateTimeFormatter is immutable and thread-safe, so calling threads and the writer thread
     * share this one instance.
     */
    private val dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    // 缓存字段
    private var cachedVersionLabel: String? = null

    /**
     * 单线程写日志：避免每次调用都开新线程，也避免多个并发写入交错。
     * 低优先级，不影响主流程。
     */
    private val writeExecutor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "app-log-writer").apply { priority = Thread.NORM_PRIORITY - 1 }
    }

    /**
     * Stays null when no handler was installed before init or init never ran; in that case
     * handleUncaughtException ends the process itself.
     */
    private var previousCrashHandler: Thread.UncaughtExceptionHandler? = null
    // 捕获崩溃并落盘，然后交还给原处理器
    private val crashHandler = Thread.UncaughtExceptionHandler { thread, throwable ->
        handleUncaughtException(thread, throwable)
    }
    /**
     * Holds the application context rather than an activity; the crash handler writes a report to
     * the file only once init has set this.
     */
    private var applicationContext: Context? = null

    enum class LogLevel(val priority: Int) {
        DEBUG(0),
        INFO(1),
        WARNING(2),
        ERROR(3)
    }

    /** 日志查看时回读末尾的最大行数，避免大文件一次性读入内存造成 OOM */
    private const val TAIL_MAX_LINES = 2000

    /** 读取文件末尾最多 [maxLines] 行的结果 */
    class TailResult(val text: String, val truncated: Boolean)

    /**
     * 初始化日志系统，安装全局未捕获异常处理器，写入首条带设备信息的日志。
     */
    fun init(context: Context) {
        applicationContext = context.applicationContext
        /**
         * Save the current handler before replacing it so crashes still reach it afterwards. A
         * later call finds this logger's own handler installed and keeps the saved one.
         */
        val current = Thread.getDefaultUncaughtExceptionHandler()
        /**
         * Without this identity check a second init would save this logger's own handler as the
         * previous one, and every crash would forward to itself endlessly.
         */
        if (current !== crashHandler) {
            previousCrashHandler = current
            Thread.setDefaultUncaughtExceptionHandler(crashHandler)
        }

        /**
         * The startup banner goes through log like any entry, so it is queued on the writer
         * thread; versionLabel caches the label for later calls.
         */
        log(
            context, LogLevel.INFO, "AppLogger",
            "══════ 应用启动 v${versionLabel(context)} | ${Build.MANUFACTURER} ${Build.MODEL} | Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}) ══════"
        )
    }

    /**
     * Runs on the crashing thread and copies the context into a local before use, because the
     * field is read from another thread.
     */
    private fun handleUncaughtException(thread: Thread, throwable: Throwable) {
        // 取 applicationContext 的本地引用
        val capturedContext = applicationContext

        // 写入崩溃日志
        if (capturedContext != null) {
            val sb = StringBuilder()
            sb.append("Time: ").append(LocalDateTime.now().format(dateFormat)).append("\n")
            sb.append("App: v").append(versionLabel(capturedContext)).append("\n")
            sb.append("Device: ${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE}, API ${Build.VERSION.SDK_INT})").append("\n")
            sb.append("Thread: ").append(thread.name).append("\n")
            sb.append("Exception: ").append(throwable.javaClass.simpleName).append(": ").append(throwable.message).append("\n\n")
            sb.append("Stack Trace:\n")
            sb.append(throwable.stackTraceToString())
            val crashLog = "\n========== CRASH DETECTED ==========\n" +
                sb.toString() + "\n================================\n"

            // get blocks the crashing thread until the writer finishes or two seconds pass; the
            // crash task queues behind any pending entries, so a long backlog can time out, and
            // the TimeoutException is swallowed like any other failure.
            try {
                // 提交到写线程，最多等 2 秒，确保崩溃日志落盘
                writeExecutor.submit {
                    writeLog(capturedContext, crashLog)
                }.get(2, TimeUnit.SECONDS)
            } catch (_: Exception) {
                // 写入失败不影响后续流程
            }
        }

        // 也通过 Logcat 输出（方便开发调试）
        Log.e("AppLogger", "Uncaught exception in thread ${thread.name}", throwable)

        // 让系统处理（显示崩溃对话框或杀进程）
        val capturedPrev = previousCrashHandler
        if (capturedPrev != null) {
            capturedPrev.uncaughtException(thread, throwable)
        } else {
            // With no earlier handler to show the system crash behaviour, the process is killed
            // directly; System.exit follows in case the kill does not stop execution at once.
            android.os.Process.killProcess(android.os.Process.myPid())
            System.exit(10)
        }
    }

    /**
     * 记录日志到文件（异步落盘）
     * @param context 上下文
     * @param level 日志级别
     * @param tag 标签
     * @param message 消息
     * @param throwable 异常（可选）
     */
    fun log(
        context: Context,
        level: LogLevel,
        tag: String,
        message: String,
        throwable: Throwable? = null
    ) {
        // The timestamp is taken on the calling thread, so each entry records when log was called,
        // not when the writer reached it.
        val now = LocalDateTime.now()
        val time = now.format(dateFormat)
        val levelStr = when (level) {
            LogLevel.DEBUG -> "DEBUG"
            LogLevel.INFO -> "INFO"
            LogLevel.WARNING -> "WARN"
            LogLevel.ERROR -> "ERROR"
        }

        // Produces, for example, "[<time>] [ERROR] [Sync] [thread:main] failed" followed by the
        // exception line and stack trace; only ERROR adds the thread part.
        val logEntry = StringBuilder().apply {
            append("[$time] ")
            append("[$levelStr] ")
            append("[$tag] ")
            // 在 ERROR 级别追加线程名
            if (level == LogLevel.ERROR) {
                append("[thread:${Thread.currentThread().name}] ")
            }
            append(message)
            throwable?.let {
                append("\n")
                append("Exception: ${it.javaClass.simpleName}: ${it.message}")
                append("\n")
                append(it.stackTraceToString())
            }
        }.toString()

        // 异步写入文件
        val ctx = context.applicationContext
        // execute returns at once, so the caller never waits on disk; only IOException is caught
        // inside the task.
        writeExecutor.execute {
            try {
                writeLog(ctx, logEntry)
            } catch (e: IOException) {
                Log.e("AppLogger", "Failed to write log: ${e.message}")
            }
        }

        // 同步到系统 Logcat
        when (level) {
            // DEBUG and INFO go to the file only; WARNING and ERROR also reach Logcat, with the
            // throwable when one is given.
            LogLevel.DEBUG, LogLevel.INFO -> {}
            LogLevel.WARNING -> Log.w(tag, message, throwable)
            LogLevel.ERROR -> Log.e(tag, message, throwable)
        }
    }

    /**
     * 记录调试日志
     */
    fun d(context: Context, tag: String, message: String) {
        log(context, LogLevel.DEBUG, tag, message)
    }

    /**
     * 记录信息日志
     */
    fun i(context: Context, tag: String, message: String) {
        log(context, LogLevel.INFO, tag, message)
    }

    /**
     * 记录警告日志
     */
    fun w(context: Context, tag: String, message: String) {
        log(context, LogLevel.WARNING, tag, message)
    }

    /**
     * 记录错误日志
     */
    fun e(context: Context, tag: String, message: String, throwable: Throwable? = null) {
        log(context, LogLevel.ERROR, tag, message, throwable)
    }

    /**
     * 获取日志目录
     */
    private fun getLogDir(context: Context): File {
        // Called on every write and read; it creates the directory if it is absent.
        val dir = File(context.getExternalFilesDir(null), LOG_DIR)
        if (!dir.exists()) {
            dir.mkdirs()
        }
        return dir
    }

    /**
     * 获取日志文件
     */
    private fun getLogFile(context: Context): File {
        return File(getLogDir(context), LOG_FILE)
    }

    /**
     * 写入日志。
     *
     * 注意：本方法**只在写线程上被调用**（通过 writeExecutor 提交），
     * 因此不需要额外同步——所有对日志文件的操作都已在单线程上序列化：
     *   - 写入：当前写线程
     *   - 轮转：同一写线程（在 writeLog 内部调用）
     *   - 清空：clearLogs 同样提交到 writeExecutor 执行
     * 若新增从非写线程调用本方法的代码路径，需要自行加同步。
     */
    private fun writeLog(context: Context, logEntry: String) {
        val logFile = getLogFile(context)

        // 检查日志文件大小，超过限制则轮转
        if (logFile.exists() && logFile.length() > MAX_LOG_SIZE) {
            rotateLogFile(logFile)
        }

        // The file is opened in append mode and closed after every entry, so each entry is flushed
        // as soon as it is written.
        FileWriter(logFile, true).use { writer ->
            writer.append(logEntry)
            writer.append("\n")
        }
    }

    /**
     * 轮转日志文件
     */
    private fun rotateLogFile(logFile: File) {
        try {
            val dateStr = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").format(LocalDateTime.now())
            val backupFile = File(logFile.parent, "app_log_$dateStr.txt")

            // After the rename, logFile names a missing path, and the next FileWriter starts a
            // fresh file. Cleanup sorts archives newest first by modification time and deletes
            // everything past the fifth. The live "app_log.txt" lacks the "app_log_" prefix, so it
            // is never matched here.
            if (logFile.renameTo(backupFile)) {
                // 清理旧的备份文件（保留最近5个）
                logFile.parentFile.listFiles { _, name ->
                    name.startsWith("app_log_") && name.endsWith(".txt")
                }?.sortedByDescending { it.lastModified() }
                    ?.drop(5)
                    ?.forEach { it.delete() }
            } else {
                // 轮转失败（例如文件系统错误）时保底删除原文件，
                // 防止 logFile 无限增大直到磁盘耗尽。
                logFile.delete()
            }
        } catch (e: Exception) {
            Log.e("AppLogger", "Failed to rotate log: ${e.message}")
        }
    }

    /** "1.2.3(45)" 形式的版本标签，成功获取后缓存 */
    private fun versionLabel(context: Context): String {
        // Only a successful lookup is cached; "unknown" is returned uncached, so the lookup is
        // retried on the next call.
        cachedVersionLabel?.let { return it }
        return try {
            val pInfo: PackageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
            // longVersionCode exists from API 28; older releases read the int versionCode instead.
            val versionCode = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION") pInfo.versionCode.toLong()
            }
            val label = "${pInfo.versionName}($versionCode)"
            cachedVersionLabel = label
            label
        } catch (e: PackageManager.NameNotFoundException) {
            "unknown"
        }
    }

    /**
     * 清空所有日志（在写线程上执行，避免与写入交错）
     */
    fun clearLogs(context: Context) {
        val ctx = context.applicationContext
        // Queued like writes, so entries logged before this call are written first and then
        // deleted. Entries logged afterwards start a new file.
        writeExecutor.execute {
            try {
                // Deletes every file in the log directory, archives included.
                getLogDir(ctx).listFiles()?.forEach { it.delete() }
            } catch (e: Exception) {
                Log.e("AppLogger", "Failed to clear logs: ${e.message}")
            }
        }
    }

    /**
     * 导出日志文件路径
     * @param context 上下文
     * @return 日志文件路径，如果不存在则返回 null
     */
    fun exportLogs(context: Context): String? {
        // Runs on the caller's thread without waiting for the queue, so entries still pending on
        // the writer may not be in the file yet.
        return try {
            val logFile = getLogFile(context)
            if (logFile.exists()) {
                logFile.absolutePath
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e("AppLogger", "Failed to export logs: ${e.message}")
            null
        }
    }

    /**
     * 读取日志内容（用于在应用内查看）
     *
     * 仅返回日志文件**末尾**最多 [TAIL_MAX_LINES] 行，避免:
     * • 大日志文件（最多前期累积的多个 MB）被一次性读入内存造成 OOM
     * • 主线程同步调用导致卡顿
     *
     * 完整日志可通过「分享/导出日志」功能获取。
     *
     * @param context 上下文
     * @return 日志内容，如果不存在则返回 null
     */
    fun getLogContent(context: Context): String? {
        return try {
            val logFile = getLogFile(context)
            // Returns null for both a missing and an empty file.
            if (!logFile.exists() || logFile.length() == 0L) {
                return null
            }
            val tail = readTailLines(logFile, TAIL_MAX_LINES)
            // 轮转归档数，告知用户更早的日志可能在归档文件中
            val rotatedCount = getLogDir(context).listFiles { _, name ->
                name.startsWith("app_log_") && name.endsWith(".txt")
            }?.size ?: 0

            // Prepends notices when the tail was cut or when archives exist, then appends the tail
            // text.
            buildString {
                if (tail.truncated) {
                    append("…（日志较大，仅显示最近 $TAIL_MAX_LINES 行，完整内容请使用分享）\n\n")
                }
                if (rotatedCount > 0) {
                    append("（另有 $rotatedCount 个轮转归档文件，清除日志时将一并删除）\n\n")
                }
                append(tail.text)
            }
        } catch (e: Exception) {
            Log.e("AppLogger", "Failed to read log: ${e.message}")
            null
        }
    }

    /**
     * 反向读取文件末尾最多 [maxLines] 行。
     * 从末尾向前逐字节扫描（以 '\n' 计数行边界），遇到第 maxLines+1 个换行后停止。
     *
     * 0x0A 不会出现在 UTF-8 多字节序列内部，因此以换行为界截取不会拆开字符。
     */
    private fun readTailLines(file: File, maxLines: Int): TailResult {
        // For example, with maxLines = 2 and the file "a\nb\nc\n" (6 bytes), newlines are met at
        // positions 5, 3 and 1. The third one sets startPos to 2, so "b\nc\n" is returned with
        // truncated = true. A trailing newline therefore counts as a line end, not as an extra
        // line.
        RandomAccessFile(file, "r").use { raf ->
            val fileLength = raf.length()
            var newlinesSeen = 0
            var startPos = 0L

            // 从文件末尾向前扫描，每碰到 '\n' 计数 +1
            // 当累计超过 maxLines 时停止
            var pos = fileLength
            // Reads one byte per seek from the end; with fewer than maxLines + 1 newlines it walks
            // the whole file.
            while (pos > 0) {
                pos--
                raf.seek(pos)
                if (raf.read() == '\n'.code) {
                    newlinesSeen++
                    if (newlinesSeen > maxLines) {
                        // 这是从末尾数第 maxLines+1 个换行，其后即最后 maxLines 行
                        // 下一个读取位置从 pos+1 开始（跳过 \n 本身）
                        startPos = pos + 1
                        break
                    }
                }
            }

            // When no cut point was found, startPos stays 0 and the whole file is read.
            val bytesToRead = fileLength - startPos
            raf.seek(startPos)
            val buf = ByteArray(bytesToRead.toInt())
            raf.readFully(buf)
            val text = String(buf, Charsets.UTF_8)

            // truncated is true only when a newline before the returned lines was found, that is,
            // when earlier text exists.
            return TailResult(text, truncated = newlinesSeen > maxLines)
        }
    }
}
