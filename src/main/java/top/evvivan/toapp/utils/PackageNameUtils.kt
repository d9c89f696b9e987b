/*
 * Turns a free-text app name into a package name under a fixed prefix, and checks whether a string
 * is a well-formed package name other than that prefix. generatePackageName passes the name
 * through transliteration on API 29 and up, lowercasing, filtering to a-z, 0-9 and dots, dot
 * collapsing and a letter-first rule for each segment, logging each stage. isValidPackageName
 * stands alone and does not call it.
 */
package top.evvivan.toapp.utils

import android.os.Build
import android.util.Log
import java.util.Locale

object PackageNameUtils {
    private const val DEFAULT_PREFIX = "top.evvivan.toapp"
    /**
     * Same value as DEFAULT_PREFIX, so the bare prefix is refused while every generated name has
     * at least one more segment.
     */
    private const val FORBIDDEN_PACKAGE = "top.evvivan.toapp"

    /**
     * 根据应用名生成包名
     * @param appName 应用名称
     * @return 生成的包名（格式：top.evvivan.toapp.xxx）
     */
    fun generatePackageName(appName: String): String {
        val trimmedName = appName.trim()
        Log.d("PackageNameUtils", "Input appName: '$trimmedName'")

        // Empty or whitespace-only input gives "top.evvivan.toapp.app".
        if (trimmedName.isBlank()) {
            return "$DEFAULT_PREFIX.app"
        }

        // Stays the trimmed input when the API is below 29 or transliteration throws; the filter
        // below then removes every non-ASCII character, so a purely Chinese name ends up as
        // "myapp".
        var cleaned = trimmedName
        try {
            // 尝试使用 android.icu.text.Transliterator (API 29+)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // ICU transform chain: Han characters to Latin by name readings, then accents
                // stripped to ASCII, then lowercase.
                val transliterator = android.icu.text.Transliterator.getInstance("Han-Latin/Names; Latin-ASCII; Lower()")
                cleaned = transliterator.transliterate(cleaned)
                Log.d("PackageNameUtils", "After transliteration: '$cleaned'")
            }
        } catch (e: Exception) {
            Log.e("PackageNameUtils", "Transliteration failed", e)
        }

        // 转换为小写
        cleaned = cleaned.lowercase(Locale.ROOT)
        Log.d("PackageNameUtils", "After lowercase: '$cleaned'")

        // 只保留小写字母、数字和点，其他替换为空
        cleaned = cleaned.replace(Regex("[^a-z0-9.]"), "")
        // Spaces, hyphens and underscores are dropped too, so "My App-2" becomes "myapp2".
        Log.d("PackageNameUtils", "After filtering: '$cleaned'")

        // 处理多个点和边界
        cleaned = cleaned.replace(Regex("\\.+"), ".").trim('.')
        // Runs of dots collapse and edge dots go, so "..a..b." becomes "a.b".
        Log.d("PackageNameUtils", "After dot normalization: '$cleaned'")

        // 如果结果为空，使用默认段名
        if (cleaned.isBlank()) {
            // Input made only of symbols, such as "!!!", becomes "top.evvivan.toapp.myapp".
            cleaned = "myapp"
            Log.d("PackageNameUtils", "Empty after filtering, using: '$cleaned'")
        }

        // 处理每个段：确保以字母开头
        val segments = cleaned.split(".").filter { it.isNotBlank() }.map { segment ->
            var result = if (segment.isBlank()) "app" else segment
            val firstChar = result.firstOrNull()
            // Only ASCII letters and digits remain here, so this catches segments that start with
            // a digit: "2048 Game" becomes "2048game" and then "app2048game".
            if (firstChar == null || !firstChar.isLetter()) {
                result = "app$result"
            }
            result
        }
        cleaned = segments.joinToString(".")
        Log.d("PackageNameUtils", "After segment normalization: '$cleaned'")

        // Every segment now starts with a lowercase letter, so the result matches
        // isValidPackageName's pattern and differs from FORBIDDEN_PACKAGE.
        val result = "$DEFAULT_PREFIX.$cleaned"
        Log.d("PackageNameUtils", "Final result: '$result'")
        return result.ifBlank { "$DEFAULT_PREFIX.app" }
    }

    /**
     * 校验包名格式是否合法
     * @param value 包名
     * @return 如果包名合法返回 true，否则返回 false
     */
    fun isValidPackageName(value: String): Boolean {
        // 包名格式：必须包含至少一个点，每段必须以字母开头，段之间只包含字母、数字和下划线
        val packageRegex = "^[a-zA-Z][a-zA-Z0-9_]*(\\.[a-zA-Z][a-zA-Z0-9_]*)+$".toRegex()
        // Needs at least two segments, each starting with a letter and then only letters, digits
        // or underscores: "com.example" and "Com.App" pass, while "com" and "com.1app" fail.
        if (!packageRegex.matches(value)) return false
        // 不能与禁止使用的包名一致
        return value != FORBIDDEN_PACKAGE
    }
}
