/*
 * Gates entry to the app on stored privacy consent. If SharedPreferences already hold the accepted
 * flag at the current consent version, onCreate forwards straight to MainActivity. Otherwise the
 * user must tick the checkbox and press enter, which saves both values and then forwards. Back on
 * this screen closes the whole task.
 */
package top.evvivan.toapp

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity

/**
 * 隐私协议同意界面
 * 首次启动时显示，用户必须同意后才能进入应用
 */
class PrivacyConsentActivity : AppCompatActivity() {

    companion object {
        private const val PREFS_NAME = "ToAppPrefs"
        private const val KEY_PRIVACY_CONSENT = "privacy_consent_accepted"
        private const val KEY_CONSENT_VERSION = "consent_version"
        /**
         * Stored with the flag. Raising this constant makes earlier consents fail the >= check,
         * such as a stored 1 against a new 2, so the screen shows again.
         */
        private const val CONSENT_VERSION = 1

        /**
         * On a fresh install both defaults apply, false and 0, so this returns false.
         */
        fun isConsentGiven(context: Context): Boolean {
            val prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            val accepted = prefs.getBoolean(KEY_PRIVACY_CONSENT, false)
            val version = prefs.getInt(KEY_CONSENT_VERSION, 0)
            return accepted && version >= CONSENT_VERSION
        }
    }

    private lateinit var cbAgree: CheckBox
    private lateinit var btnEnterApp: Button
    private lateinit var tvPrivacyPolicy: TextView
    private lateinit var tvTermsOfService: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returns before setContentView, so none of the lateinit views are set on this path.
        if (isConsentGiven(this)) {
            navigateToMainActivity()
            return
        }

        setContentView(R.layout.activity_privacy_consent)
        tvPrivacyPolicy = findViewById(R.id.tvPrivacyPolicy)
        tvTermsOfService = findViewById(R.id.tvTermsOfService)
        cbAgree = findViewById(R.id.cbAgree)
        btnEnterApp = findViewById(R.id.btnEnterApp)

        tvPrivacyPolicy.setOnClickListener {
            openUrl("https://app.example/privacy.html")
        }

        tvTermsOfService.setOnClickListener {
            openUrl("https://app.example/terms.html")
        }

        cbAgree.setOnCheckedChangeListener { _, isChecked ->
            btnEnterApp.isEnabled = isChecked
        }

        // Checks the box again rather than relying on the enabled state, whose starting value
        // comes from the layout.
        btnEnterApp.setOnClickListener {
            if (cbAgree.isChecked) {
                saveConsentStatus()
                navigateToMainActivity()
            } else {
                Toast.makeText(this, getString(R.string.privacy_consent_required), Toast.LENGTH_SHORT).show()
            }
        }

        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // finishAffinity closes this activity and those below it in the task, so back
                // cannot get past consent.
                finishAffinity()
            }
        })
    }

    private fun openUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(intent)
        } catch (e: Exception) {
            Toast.makeText(this, "Unable to open link", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory preferences at once, so
     * isConsentGiven sees the consent as soon as this returns.
     */
    private fun saveConsentStatus() {
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_PRIVACY_CONSENT, true)
            .putInt(KEY_CONSENT_VERSION, CONSENT_VERSION)
            .apply()
    }

    private fun navigateToMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // finish removes this screen, so back from MainActivity does not return here.
        finish()
    }
}
