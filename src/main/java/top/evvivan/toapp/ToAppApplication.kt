package top.evvivan.toapp

import android.app.Application
import android.content.pm.PackageManager
import android.util.Log
import android.webkit.CookieManager

import androidx.appcompat.app.AppCompatDelegate

import tracking.v

class ToAppApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // 最先应用保存的主题模式
        val prefs = getSharedPreferences("Settings", MODE_PRIVATE)
        // The stored int is passed straight through and must be one of the AppCompatDelegate
        // night-mode constants.
        val themeMode = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // This runs before any activity is created, so the first screen already uses the saved
        // mode.
        AppCompatDelegate.setDefaultNightMode(themeMode)

        //启用CookieManager全局
        try {
            // A failure here is logged and startup continues.
            CookieManager.getInstance().setAcceptCookie(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            // metaData is null when the manifest declares none, and the resulting exception lands
            // in the catch with statistics left off.
            val appKey = ai.metaData.getString("BaiduMobAd_STAT_ID")

            // Statistics start only when the key is present and differs from this literal, and are
            // authorised only once the user has agreed to the privacy terms.
            if (appKey != null && appKey != "YOUR_APP_KEY_HERE") {
                // 已配置 AppKey 时启用统计
                v.g(this, PrivacyConsentActivity.isConsentGiven(this))
                v.h(this)
            } else {
                Log.w("ToApp", "Baidu Stat AppKey not configured. Statistics disabled.")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
