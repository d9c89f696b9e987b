/*
 * Shows the app's About screen: it inflates the layout, pads it clear of the navigation bar, shows
 * the installed version and connects each button to a destination. Some buttons open a web page
 * inside the app, some hand a link to an outside app, and the rest open other screens of the app.
 * Every in-app move replaces the content of fragment_container with the same four slide animations
 * and adds the move to the back stack. Popping the back stack therefore brings this screen back.
 */
package top.evvivan.toapp

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import top.evvivan.toapp.utils.EdgeToEdgeUtils

class AboutAppFragment : Fragment() {

    /**
     * Asks the package manager for this app's own package info and returns its versionName. It
     * returns an empty string if the lookup throws or the name is null, in which case the label
     * shows only "v".
     */
    private fun getAppVersionName(context: Context): String {
        return try {
            // From API 33 (TIRAMISU) the PackageInfoFlags overload is used; older releases only
            // have the int-flags overload, which is deprecated on newer ones.
            val pInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            pInfo.versionName ?: ""
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The four animations are, in order, enter, exit, pop-enter and pop-exit, so going back slides
     * the other way. Because the transaction is added to the back stack, this fragment is restored
     * when the web page is popped.
     */
    private fun openInAppWebPage(url: String, title: String) {
        parentFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right
            )
            .replace(R.id.fragment_container, WebPageFragment.newInstance(url, title))
            .addToBackStack(null)
            .commit()
    }

    /**
     * Any activity that handles ACTION_VIEW for the URI may take the link. An exception, such as
     * no app being able to open it, is only printed, so the tap then has no visible effect.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_about_app, container, false)
        EdgeToEdgeUtils.applyNavBarBottomPadding(view)

        // The on-screen back button and the system back gesture both pop the parent back stack, so
        // they behave the same.
        view.findViewById<View>(R.id.btnBack).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // Registered against viewLifecycleOwner, so the callback is removed when this view is
        // destroyed and does not catch back presses on later screens.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                parentFragmentManager.popBackStack()
            }
        })

        val tvVersion = view.findViewById<TextView>(R.id.tvVersion)
        val context = requireContext()
        tvVersion.text = "v" + getAppVersionName(context)

        view.findViewById<View>(R.id.btnWebsite).setOnClickListener {
            openInAppWebPage("https://app.example/", getString(R.string.official_website))
        }

        view.findViewById<View>(R.id.btnPrivacy).setOnClickListener {
            openUrl("https://app.example/privacy.html")
        }

        view.findViewById<View>(R.id.btnTerms).setOnClickListener {
            openUrl("https://app.example/terms.html")
        }

        view.findViewById<View>(R.id.btnChangelog).setOnClickListener {
            openInAppWebPage("https://app.example/changelog.html", getString(R.string.changelog_and_download))
        }

        // This is the same transaction as openInAppWebPage, with OpenSourceFragment as the
        // destination. The feedback and log buttons below repeat it with their own fragments.
        view.findViewById<View>(R.id.btnSDKs).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
                .replace(R.id.fragment_container, OpenSourceFragment())
                .addToBackStack(null)
                .commit()
        }

        view.findViewById<View>(R.id.btnFeedback).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
                .replace(R.id.fragment_container, FeedbackFragment())
                .addToBackStack(null)
                .commit()
        }

        view.findViewById<View>(R.id.btnLogs).setOnClickListener {
            parentFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
                .replace(R.id.fragment_container, AppLogFragment())
                .addToBackStack(null)
                .commit()
        }

        return view
    }
}
