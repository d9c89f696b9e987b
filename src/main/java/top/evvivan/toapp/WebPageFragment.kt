/*
 * Builds a screen from a url and a title, which newInstance stores in the fragment's arguments. It
 * sets up a WebView whose two clients drive one progress bar, and it wires both the on-screen back
 * button and the system back key. The lateinit webView is assigned in onCreateView and shared by
 * the back callback, onSaveInstanceState and onDestroyView; only onSaveInstanceState checks that
 * it is set. The page history is saved into the fragment's state and restored before any fresh
 * load is tried.
 */
package top.evvivan.toapp

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import top.evvivan.toapp.utils.EdgeToEdgeUtils

/**
 * In-app web page: a title bar with back, and a WebView with a loading bar. Back goes back in the
 * page's history first, then returns to the page that opened it.
 */
class WebPageFragment : Fragment() {

    companion object {
        private const val ARG_URL = "url"
        private const val ARG_TITLE = "title"

        /**
         * The only way to hand over url and title: they travel in the arguments Bundle, so they
         * survive the system recreating the fragment.
         */
        fun newInstance(url: String, title: String): WebPageFragment = WebPageFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_URL, url)
                putString(ARG_TITLE, title)
            }
        }
    }

    private lateinit var webView: WebView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_web_page, container, false)
        EdgeToEdgeUtils.applyNavBarBottomPadding(view)

        // orEmpty gives a blank title when no arguments were set.
        view.findViewById<TextView>(R.id.tvTitle).text = arguments?.getString(ARG_TITLE).orEmpty()
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)
        webView = view.findViewById(R.id.webView)
        // JavaScript and DOM storage (localStorage, sessionStorage) are switched on so that
        // script-driven pages can run.
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // The bar is shown when each page starts and hidden when it finishes; in between, the
        // chrome client below fills in its value.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // newProgress runs from 0 to 100 as the page loads.
                progressBar.progress = newProgress
            }
        }
        // With restored state the saved history is shown and the url is not loaded again. With no
        // saved state, or when restoreState returns null, the url from the arguments is loaded.
        if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null) {
            webView.loadUrl(arguments?.getString(ARG_URL).orEmpty())
        }

        // This button pops the fragment at once, skipping the page's own history, unlike the
        // system back key below.
        view.findViewById<View>(R.id.btnBack).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        // Bound to viewLifecycleOwner, so the callback is removed when this view is destroyed.
        // While the view exists, the callback takes every back press the activity receives.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // Page history comes first. For example, after following two links, two
                    // presses step back through the pages and a third pops this fragment.
                    if (webView.canGoBack()) webView.goBack() else parentFragmentManager.popBackStack()
                }
            }
        )
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The state can be saved when onCreateView never ran, which would leave webView unset, so
        // the field is checked first.
        if (this::webView.isInitialized) webView.saveState(outState)
    }

    override fun onDestroyView() {
        // Releases this view's WebView; a view created later builds and assigns a new one in
        // onCreateView.
        webView.destroy()
        super.onDestroyView()
    }
}
