/*
 * Shows a settings screen where the user picks the app theme and language from dropdowns and
 * leaves with a back button or the system back action. Both choices are saved in the "Settings"
 * shared preferences, "theme_mode" as an int and "language" as a code, and are applied through
 * AppCompatDelegate. In both dropdowns index 0 means following the system and 1 and 2 are the
 * explicit choices. The same mapping turns the current value into the preselected index.
 */
package top.evvivan.toapp

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.fragment.app.Fragment

import top.evvivan.toapp.ui.components.DropdownOption
import top.evvivan.toapp.ui.dialog.DialogHelper
import top.evvivan.toapp.utils.EdgeToEdgeUtils

class SettingsFragment : Fragment() {

    /**
     * The code is stored before it is applied. Any code other than "zh" or "en", such as "system",
     * becomes an empty locale list, which AppCompat treats as following the system locales.
     */
    private fun setLocale(langCode: String) {
        val prefs = requireContext().getSharedPreferences("Settings", Context.MODE_PRIVATE)
        prefs.edit().putString("language", langCode).apply()

        val localeList = when (langCode) {
            "zh" -> LocaleListCompat.forLanguageTags("zh")
            "en" -> LocaleListCompat.forLanguageTags("en")
            else -> LocaleListCompat.getEmptyLocaleList()
        }
        AppCompatDelegate.setApplicationLocales(localeList)
    }

    private fun showLanguageDropdown(anchorView: View) {
        val options = arrayOf(
            DropdownOption(getString(R.string.language_system), 0),
            DropdownOption(getString(R.string.language_zh), 1),
            DropdownOption(getString(R.string.language_en), 2)
        )
        val optionsList = listOf(*options)
        // A missing key or a null result falls back to "system", which gives index 0.
        val currentLang = requireContext().getSharedPreferences("Settings", Context.MODE_PRIVATE)
            .getString("language", "system") ?: "system"
        val currentIndex = when (currentLang) {
            "zh" -> 1
            "en" -> 2
            else -> 0
        }

        DialogHelper.showDropdown(
            requireContext(), viewLifecycleOwner, anchorView,
            optionsList, currentIndex
        ) { selected ->
            val langCode = when (selected) {
                // Maps the picked index back to a code. For example, index 2 becomes "en", and any
                // other index outside 1 and 2 becomes "system".
                1 -> "zh"
                2 -> "en"
                else -> "system"
            }
            setLocale(langCode)
        }
    }

    private fun showThemeDropdown(anchorView: View) {
        val options = arrayOf(
            DropdownOption(getString(R.string.theme_system), 0),
            DropdownOption(getString(R.string.theme_light), 1),
            DropdownOption(getString(R.string.theme_dark), 2)
        )
        val optionsList = listOf(*options)
        val currentMode = AppCompatDelegate.getDefaultNightMode()
        // Every mode other than MODE_NIGHT_NO and MODE_NIGHT_YES, including MODE_NIGHT_UNSPECIFIED,
        // shows as "system".
        val currentIndex = when (currentMode) {
            AppCompatDelegate.MODE_NIGHT_NO -> 1
            AppCompatDelegate.MODE_NIGHT_YES -> 2
            else -> 0
        }
        DialogHelper.showDropdown(
            requireContext(), viewLifecycleOwner, anchorView,
            optionsList, currentIndex
        ) { selected ->
            Handler(Looper.getMainLooper()).postDelayed({
                // This block runs on the main looper 200 ms after the selection, so the preference
                // write and the mode change happen after the dropdown callback has returned.
                val targetMode = when (selected) {
                    1 -> AppCompatDelegate.MODE_NIGHT_NO
                    2 -> AppCompatDelegate.MODE_NIGHT_YES
                    else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                }
                val prefs = requireContext().getSharedPreferences("Settings", Context.MODE_PRIVATE)
                prefs.edit().putInt("theme_mode", targetMode).apply()
                // When the chosen mode already matches, setDefaultNightMode is skipped and only
                // the preference is rewritten.
                if (AppCompatDelegate.getDefaultNightMode() != targetMode) {
                    AppCompatDelegate.setDefaultNightMode(targetMode)
                }
            }, 200)
        }
    }

    /**
     * The theme label comes from AppCompatDelegate's current default mode, not from the stored
     * "theme_mode" value. The language label comes from the stored preference.
     */
    private fun updateStatusText(view: View) {
        val tvTheme = view.findViewById<TextView>(R.id.tvThemeStatus)
        val tvLang = view.findViewById<TextView>(R.id.tvLanguageStatus)

        // 主题
        val mode = AppCompatDelegate.getDefaultNightMode()
        tvTheme.text = when (mode) {
            AppCompatDelegate.MODE_NIGHT_NO -> getString(R.string.theme_light)
            AppCompatDelegate.MODE_NIGHT_YES -> getString(R.string.theme_dark)
            else -> getString(R.string.theme_system)
        }

        // 语言
        val prefs = requireContext().getSharedPreferences("Settings", Context.MODE_PRIVATE)
        val lang = prefs.getString("language", "system") ?: "system"
        tvLang.text = when (lang) {
            "zh" -> getString(R.string.language_zh)
            "en" -> getString(R.string.language_en)
            else -> getString(R.string.language_system)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        EdgeToEdgeUtils.applyNavBarBottomPadding(view)

        // 返回按钮
        val backButton = view.findViewById<View>(R.id.btnBack)
        backButton.setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // 物理返回键
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                // The callback is bound to viewLifecycleOwner, so it is removed when this view is
                // destroyed. While it is active, it pops the parent back stack, just like the back
                // button.
                override fun handleOnBackPressed() {
                    parentFragmentManager.popBackStack()
                }
            }
        )

        view.findViewById<View>(R.id.btnTheme).setOnClickListener {
            showThemeDropdown(it)
        }

        view.findViewById<View>(R.id.btnLanguage).setOnClickListener {
            showLanguageDropdown(it)
        }

        // The labels are filled only here, so they show the values present when the view is built.
        updateStatusText(view)

        return view
    }
}
