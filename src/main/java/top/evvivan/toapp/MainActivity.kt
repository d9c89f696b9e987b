/*
 * Hosts the app's main screen: it applies the saved theme and language, sends the user to the
 * consent screen until consent is given, and then shows three tab fragments under a Compose bottom
 * bar. Selected-tab and bottom-bar visibility are Compose state read by both overlays, and the
 * fragment back stack drives that visibility: any pushed page hides the bar and the notice pill. A
 * shared backdrop from the host layout feeds the bar and the pill, and each new recording bumps
 * backdropVersion so they redraw. On a fresh start it also checks the sponsor reminder window and
 * looks for an app update.
 */
package top.evvivan.toapp

import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.lifecycleScope
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.microsoft.clarity.Clarity
import com.microsoft.clarity.ClarityConfig
import com.microsoft.clarity.models.LogLevel
import java.util.Calendar
import kotlinx.coroutines.launch
import top.evvivan.toapp.notice.NoticeCenter
import top.evvivan.toapp.ui.components.BackdropHostLayout
import top.evvivan.toapp.ui.components.LiquidBottomTab
import top.evvivan.toapp.ui.components.LiquidBottomTabs
import top.evvivan.toapp.ui.components.NoticePill
import top.evvivan.toapp.ui.dialog.DialogHelper
import top.evvivan.toapp.update.ApkDownloadManager
import top.evvivan.toapp.update.UpdateChecker
import top.evvivan.toapp.update.VersionInfo
import top.evvivan.toapp.utils.AppLogger

class MainActivity : AppCompatActivity() {
    /**
     * Created on the first download request and reused after that; onDestroy cleans it up if it
     * was ever made.
     */
    private var apkDownloadManager: ApkDownloadManager? = null
    /**
     * Comes from the backdrop host layout and stays null if that view is missing from the layout,
     * in which case the bar falls back to its own layer backdrop.
     */
    private var appBackdrop: Backdrop? = null
    /**
     * Compose state read by the bottom bar for tint and selection, and saved across recreation
     * under KEY_SELECTED_TAB; valid values are 0, 1 and 2.
     */
    internal var selectedTabIndex by mutableIntStateOf(0)
    /**
     * True only while the fragment back stack is empty; set in onCreate and by the back stack
     * listener.
     */
    private var isBottomBarVisible by mutableStateOf(true)
    /**
     * Only this class can increment it, once per recording reported by the backdrop host; the bar
     * and the pill read it as a content key so they redraw over fresh backdrop content.
     */
    internal var backdropVersion by mutableIntStateOf(0)
        private set

    companion object {
        /**
         * Holds launch date, sponsor dismissal and tab keys, kept apart from the "Settings" file
         * that holds theme and language.
         */
        private const val PREFS_NAME = "ToAppPrefs"
        private const val KEY_FIRST_LAUNCH_DATE = "first_launch_date"
        private const val KEY_SPONSOR_DISMISSED_MONTH = "sponsor_dismissed_month"
        private const val KEY_SELECTED_TAB = "selected_tab"

        private const val TAB_HOME = "home"
        private const val TAB_CREATE = "create"
        private const val TAB_PROFILE = "profile"

        /**
         * When true, the day-and-hour window in showSponsorReminderIfNeeded is skipped, but the
         * first-week and once-per-month checks still apply.
         */
        private const val TEMP_SPONSOR_ALWAYS_SHOW = false
    }

    private fun applyThemeFromPreferences() {
        val prefs = getSharedPreferences("Settings", MODE_PRIVATE)
        val mode = prefs.getInt("theme_mode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        // Sets the mode only when it differs, because changing the default night mode can recreate
        // running activities.
        if (AppCompatDelegate.getDefaultNightMode() != mode) {
            AppCompatDelegate.setDefaultNightMode(mode)
        }
    }

    private fun applyLanguageFromPreferences() {
        val prefs = getSharedPreferences("Settings", MODE_PRIVATE)
        val language = prefs.getString("language", "system") ?: "system"
        // Only "zh" and "en" pin a locale; "system" or any other value maps to the empty list,
        // which means following the device locale.
        val target = when (language) {
            "zh" -> LocaleListCompat.forLanguageTags("zh")
            "en" -> LocaleListCompat.forLanguageTags("en")
            else -> LocaleListCompat.getEmptyLocaleList()
        }
        val current = AppCompatDelegate.getApplicationLocales()
        // Comparing tag strings avoids calling setApplicationLocales with an unchanged list, since
        // that call can recreate activities.
        if (current.toLanguageTags() != target.toLanguageTags()) {
            AppCompatDelegate.setApplicationLocales(target)
        }
    }

    private fun checkForAppUpdate() {
        // Runs in lifecycleScope, so the check is cancelled with the activity; a null result means
        // there is nothing to offer, and any exception is logged instead of crashing.
        lifecycleScope.launch {
            try {
                val updateChecker = UpdateChecker(this@MainActivity)
                val versionInfo = updateChecker.checkForUpdate()
                if (versionInfo != null) {
                    showUpdateDialog(versionInfo)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                AppLogger.e(this@MainActivity, "MainActivity", "检查更新失败: ${e.message}")
            }
        }
    }

    private fun showUpdateDialog(versionInfo: VersionInfo) {
        val message = buildString {
            append(getString(R.string.update_version_format, versionInfo.versionName))
            if (!versionInfo.updateMessage.isNullOrEmpty()) {
                append("\n\n")
                append(versionInfo.updateMessage)
            }
        }

        // A forced update gets no "later" button and cannot be cancelled, leaving download as the
        // only action.
        DialogHelper.showAlertDialog(
            context = this,
            lifecycleOwner = this,
            title = getString(R.string.update_available_title),
            message = message,
            primaryButtonText = getString(R.string.update_download),
            secondaryButtonText = if (versionInfo.forceUpdate) null else getString(R.string.update_later),
            cancelable = !versionInfo.forceUpdate,
            onPrimaryClick = {
                downloadAndInstallUpdate(versionInfo)
            },
            onSecondaryClick = {
            }
        )
    }

    /**
     * Repeated taps reuse the same manager instead of creating a new one for each download.
     */
    private fun downloadAndInstallUpdate(versionInfo: VersionInfo) {
        if (apkDownloadManager == null) {
            apkDownloadManager = ApkDownloadManager(this)
        }
        apkDownloadManager?.downloadApk(versionInfo.downloadUrl, versionInfo.versionName)
        AppLogger.i(this, "MainActivity", "开始下载更新: ${versionInfo.versionName}")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        AppLogger.init(this)
        AppLogger.i(this, "MainActivity", "应用启动")
        // Theme and language are applied before super.onCreate so the delegate uses them when it
        // creates this activity.
        applyThemeFromPreferences()
        applyLanguageFromPreferences()
        super.onCreate(savedInstanceState)

        // Without stored consent, the activity hands off to the consent screen and finishes before
        // analytics, layout or tabs are set up.
        if (!PrivacyConsentActivity.isConsentGiven(this)) {
            startActivity(Intent(this, PrivacyConsentActivity::class.java))
            finish()
            return
        }
        
        val clarityConfig = ClarityConfig(
            projectId = "YOUR_CLARITY_PROJECT_ID",
            logLevel = LogLevel.None
        )
        // Initializes Clarity with logging turned off; this runs only after consent has been
        // checked.
        Clarity.initialize(applicationContext, clarityConfig)

        setContentView(R.layout.activity_main)
        NoticeCenter.init(this)

        // Content draws behind the system bars, which is why the bottom bar pads itself by the
        // navigation bar insets.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)

        // Written only once. Calendar.MONTH is zero-based, so the stored month runs from 0 to 11,
        // and showSponsorReminderIfNeeded parses the same "year-month-day" layout back with
        // Calendar.MONTH, so both must change together.
        if (!prefs.contains(KEY_FIRST_LAUNCH_DATE)) {
            val calendar = Calendar.getInstance()
            val firstLaunchDate = "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH)}-${calendar.get(Calendar.DAY_OF_MONTH)}"
            prefs.edit().putString(KEY_FIRST_LAUNCH_DATE, firstLaunchDate).apply()
        }

        // If a bundle exists but has no tab key, getInt returns 0, so the home tab is the fallback
        // either way.
        selectedTabIndex = savedInstanceState?.getInt(KEY_SELECTED_TAB) ?: 0

        val backdropHost = findViewById<BackdropHostLayout>(R.id.backdrop_host)
        appBackdrop = backdropHost?.getViewBackdrop()
        backdropHost?.onContentRecorded = {
            backdropVersion++
        }

        // Any pushed page hides the bar and stops backdrop recording until the stack empties
        // again; it also reapplies day/night after each change.
        supportFragmentManager.addOnBackStackChangedListener {
            isBottomBarVisible = supportFragmentManager.backStackEntryCount == 0
            backdropHost?.isBackdropRecordingEnabled = isBottomBarVisible
            delegate.applyDayNight()
        }
        // The listener only fires on later changes, so the starting state is set here as well,
        // which matters when restored fragments already sit on the back stack.
        isBottomBarVisible = supportFragmentManager.backStackEntryCount == 0
        backdropHost?.isBackdropRecordingEnabled = isBottomBarVisible

        // On recreation the fragment manager restores the tab fragments on its own, and the
        // reminder and update check run only on a fresh start.
        if (savedInstanceState == null) {
            showTab(selectedTabIndex)
            showSponsorReminderIfNeeded()
            checkForAppUpdate()
        }

        findViewById<ComposeView>(R.id.bottom_bar_container).setContent {
            val isDark = isSystemInDarkTheme()
            // Dark system theme gives light bar icons and vice versa; running this in SideEffect
            // keeps it in step with each recomposition.
            SideEffect {
                val windowInsetsController =
                    WindowCompat.getInsetsController(window, window.decorView)
                windowInsetsController.isAppearanceLightStatusBars = !isDark
                windowInsetsController.isAppearanceLightNavigationBars = !isDark
            }

            val layerBackdrop = rememberLayerBackdrop()
            val tabsBackdrop = appBackdrop ?: layerBackdrop
            val primaryColor = colorResource(id = R.color.black)
            val unselectedColor = colorResource(id = R.color.text_secondary)

            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.BottomCenter
            ) {
                // The offset lambdas return the bar's full height, so it slides fully off and on
                // screen, and the fade is shorter than the slide.
                AnimatedVisibility(
                    visible = isBottomBarVisible,
                    enter = slideInVertically(
                        animationSpec = tween(durationMillis = 280, easing = FastOutSlowInEasing),
                        initialOffsetY = { it }
                    ) + fadeIn(animationSpec = tween(durationMillis = 180)),
                    exit = slideOutVertically(
                        animationSpec = tween(durationMillis = 240, easing = FastOutSlowInEasing),
                        targetOffsetY = { it }
                    ) + fadeOut(animationSpec = tween(durationMillis = 120))
                ) {
                    // onTabSelected both updates the index and swaps fragments through showTab;
                    // contentKey ties redraws to backdropVersion.
                    LiquidBottomTabs(
                        selectedTabIndex = { selectedTabIndex },
                        onTabSelected = {
                            selectedTabIndex = it
                            showTab(it)
                        },
                        backdrop = tabsBackdrop,
                        tabsCount = 3,
                        modifier = Modifier
                            .windowInsetsPadding(WindowInsets.navigationBars)
                            .padding(horizontal = 36.dp, vertical = 16.dp)
                            .widthIn(max = 420.dp),
                        contentKey = { backdropVersion }
                    ) {
                        LiquidBottomTab(onClick = { selectedTabIndex = 0 }) {
                            Image(
                                painter = painterResource(id = R.drawable.ic_list),
                                contentDescription = stringResource(R.string.nav_home),
                                modifier = Modifier.size(24.dp),
                                colorFilter = ColorFilter.tint(if (selectedTabIndex == 0) primaryColor else unselectedColor)
                            )
                        }
                        LiquidBottomTab(onClick = { selectedTabIndex = 1 }) {
                            Image(
                                painter = painterResource(id = R.drawable.ic_add),
                                contentDescription = stringResource(R.string.nav_create),
                                modifier = Modifier.size(24.dp),
                                colorFilter = ColorFilter.tint(if (selectedTabIndex == 1) primaryColor else unselectedColor)
                            )
                        }
                        LiquidBottomTab(onClick = { selectedTabIndex = 2 }) {
                            Image(
                                painter = painterResource(id = R.drawable.ic_person),
                                contentDescription = stringResource(R.string.nav_profile),
                                modifier = Modifier.size(24.dp),
                                colorFilter = ColorFilter.tint(if (selectedTabIndex == 2) primaryColor else unselectedColor)
                            )
                        }
                    }
                }
            }
        }

        findViewById<ComposeView>(R.id.notice_overlay).setContent {
            // Shares the bar's visibility, so the pill disappears whenever a page is pushed onto
            // the back stack.
            NoticePill(
                backdrop = appBackdrop,
                visible = isBottomBarVisible,
                contentKey = { backdropVersion },
                onOpenNotice = { openNoticePage() }
            )
        }
    }

    private fun openNoticePage() {
        // commit() after state is saved throws, so the tap is ignored instead of being queued.
        if (supportFragmentManager.isStateSaved) return
        // The four animations are enter, exit, pop-enter and pop-exit; adding to the back stack
        // makes the listener hide the bottom bar.
        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right
            )
            .replace(R.id.fragment_container, AnnouncementFragment())
            .addToBackStack(null)
            .commit()
    }

    private fun showSponsorDialog() {
        val calendar = Calendar.getInstance()
        // Uses the same zero-based "year-month" format that showSponsorReminderIfNeeded compares
        // against.
        val currentYearMonth = "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH)}"
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        DialogHelper.showAlertDialog(
            context = this,
            lifecycleOwner = this,
            title = getString(R.string.sponsor_reminder_title),
            message = getString(R.string.sponsor_reminder_message),
            primaryButtonText = getString(R.string.sponsor_reminder_yes),
            secondaryButtonText = getString(R.string.sponsor_reminder_no),
            cancelable = true,
            onPrimaryClick = {
                prefs.edit().putString(KEY_SPONSOR_DISMISSED_MONTH, currentYearMonth).commit()
                supportFragmentManager.beginTransaction()
                    .setReorderingAllowed(true)
                    .setCustomAnimations(
                        R.anim.slide_in_right,
                        R.anim.slide_out_left,
                        R.anim.slide_in_left,
                        R.anim.slide_out_right
                    )
                    .replace(R.id.fragment_container, SupportMeFragment())
                    .addToBackStack(null)
                    .commit()
            },
            onSecondaryClick = {
                prefs.edit().putString(KEY_SPONSOR_DISMISSED_MONTH, currentYearMonth).commit()
            },
            onDismiss = {
                prefs.edit().putString(KEY_SPONSOR_DISMISSED_MONTH, currentYearMonth).commit()
            }
        )
    }

    private fun showSponsorReminderIfNeeded() {
        val prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val firstLaunchDateStr = prefs.getString(KEY_FIRST_LAUNCH_DATE, null)
        // Stay quiet during the first week after the first launch
        if (firstLaunchDateStr != null) {
            // A stored value without exactly three parts skips the first-week check and falls
            // through to the monthly checks.
            val dateParts = firstLaunchDateStr.split("-")
            if (dateParts.size == 3) {
                val firstLaunchCal = Calendar.getInstance().apply {
                    set(Calendar.YEAR, dateParts[0].toInt())
                    set(Calendar.MONTH, dateParts[1].toInt())
                    set(Calendar.DAY_OF_MONTH, dateParts[2].toInt())
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                val nowCal = Calendar.getInstance().apply {
                    set(Calendar.HOUR_OF_DAY, 0)
                    set(Calendar.MINUTE, 0)
                    set(Calendar.SECOND, 0)
                    set(Calendar.MILLISECOND, 0)
                }
                // Both calendars are set to midnight, so this counts whole days; for example, a
                // first launch six days ago gives 6 and returns.
                val diffDays = (nowCal.timeInMillis - firstLaunchCal.timeInMillis) / (1000L * 60 * 60 * 24)
                if (diffDays < 7) {
                    return
                }
            }
        }
        val calendar = Calendar.getInstance()
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        val hour = calendar.get(Calendar.HOUR_OF_DAY)
        val currentYearMonth = "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.MONTH)}"
        // Shown from the 28th at 20:00 until the end of the month
        val shouldShowTime: Boolean = if (TEMP_SPONSOR_ALWAYS_SHOW) {
            true
        } else {
            // On day 28 the hour must be 20 or later, and from day 29 on any hour passes; in a
            // 28-day month this leaves only the evening of the last day.
            day >= 28 && (day != 28 || hour >= 20)
        }
        if (!shouldShowTime) {
            return
        }
        // A missing key reads as empty, which never matches a real year-month, so the dialog can
        // show.
        val dismissedYearMonth = prefs.getString(KEY_SPONSOR_DISMISSED_MONTH, "") ?: ""
        if (dismissedYearMonth == currentYearMonth) {
            return
        }
        showSponsorDialog()
    }

    /**
     * Tabs are kept as tagged fragments that are hidden and shown instead of replaced, so each tab
     * keeps its state while another tab is in front.
     */
    internal fun showTab(index: Int) {
        // No transaction is built once state is saved, even though the commit below would allow
        // state loss.
        if (supportFragmentManager.isStateSaved) {
            return
        }

        // Pops every pushed page, such as announcements or support, so the tab appears directly
        // without them and the listener brings the bar back.
        if (supportFragmentManager.backStackEntryCount != 0) {
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        // Any index other than 1 or 2 falls back to the home tab.
        val target = when (index) {
            1 -> TAB_CREATE
            2 -> TAB_PROFILE
            else -> TAB_HOME
        }

        val transaction = supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)

        listOf(TAB_HOME, TAB_CREATE, TAB_PROFILE).forEach { tag ->
            val fragment = supportFragmentManager.findFragmentByTag(tag)
            // Only fragments that are added, have a view and are currently visible get hidden,
            // which avoids hide operations on fragments that have not been created yet.
            if (fragment?.isAdded == true && fragment.view != null && !fragment.isHidden) {
                transaction.hide(fragment)
            }
        }

        val existing = supportFragmentManager.findFragmentByTag(target)
        // A fragment is created only the first time its tag is missing and is then added under
        // that tag, so later calls find it and just show it.
        val fragment = existing ?: when (target) {
            TAB_CREATE -> CreateFragment()
            TAB_PROFILE -> ProfileFragment()
            else -> HomeFragment()
        }

        if (existing == null) {
            transaction.add(R.id.fragment_container, fragment, target)
        } else {
            transaction.show(fragment)
        }
        // Reordering is allowed, so the hides and the add or show are applied together as one
        // transaction.
        transaction.commitAllowingStateLoss()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleanup runs only if a download was ever requested; otherwise the field is still null.
        apkDownloadManager?.cleanup()
    }

    override fun onResume() {
        super.onResume()
        // Reapplies day/night on each resume so a theme change made elsewhere takes effect when
        // the user returns.
        delegate.applyDayNight()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Written before super so the tab index is part of the bundle that onCreate reads back.
        outState.putInt(KEY_SELECTED_TAB, selectedTabIndex)
        super.onSaveInstanceState(outState)
    }
}
