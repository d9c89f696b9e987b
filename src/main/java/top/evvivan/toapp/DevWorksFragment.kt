/*
 * Shows the developer's works from DevWorksCenter's shared state, with loading, error and retry
 * views. onCreateView binds the views and wires back navigation, retry and the website link. It
 * then calls DevWorksCenter.init and collects the state flow, passing each UiState to render.
 * render sets the visibility of the three views and rebuilds the item rows only when the list of
 * work ids changes.
 */
package top.evvivan.toapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import kotlinx.coroutines.launch

import top.evvivan.toapp.devworks.DevWorksCenter
import top.evvivan.toapp.utils.EdgeToEdgeUtils

class DevWorksFragment : Fragment() {

    private lateinit var container: LinearLayout
    private lateinit var progress: View
    private lateinit var errorContainer: View
    private lateinit var websiteLink: TextView

    /**
     * Any exception from startActivity, such as no app able to open the URL, is only printed, so
     * tapping a link cannot crash the screen.
     */
    private fun openUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each view's visibility is set on its own from the state, so progress and error can show at
     * the same time. An empty works list clears every row and returns early.
     */
    private fun render(state: DevWorksCenter.UiState) {
        progress.visibility = if (state.isLoading) View.VISIBLE else View.GONE
        errorContainer.visibility = if (state.hasError) View.VISIBLE else View.GONE
        container.visibility = if (state.works.isNotEmpty()) View.VISIBLE else View.GONE

        if (state.works.isEmpty()) {
            container.removeAllViews()
            return
        }

        // The joined ids act as a fingerprint of the list: works with ids a and b give "a|b".
        // Because of the check below, a change to a name or description under the same ids does
        // not redraw the rows.
        val tag = state.works.joinToString("|") { it.id }
        val inflater = LayoutInflater.from(context)

        // 避免频繁全量重建：数量一致且 id 列表一致时，不重绘
        if (container.childCount == state.works.size && (container.tag == tag)) {
            return
        }

        container.removeAllViews()
        state.works.forEach { dw ->
            val item = inflater.inflate(R.layout.item_dev_work, container, false)
            item.findViewById<TextView>(R.id.tvTitle).text = DevWorksCenter.nameFor(dw)
            item.findViewById<TextView>(R.id.tvDesc).text = DevWorksCenter.descFor(dw)
            item.setOnClickListener { openUrl(dw.url) }
            container.addView(item)
        }
        // The tag is stored only after every row has been added, so the next render compares
        // against exactly what is on screen.
        container.tag = tag
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_dev_works, container, false)
        EdgeToEdgeUtils.applyNavBarBottomPadding(view)
        this.container = view.findViewById(R.id.container)
        progress = view.findViewById(R.id.progress)
        errorContainer = view.findViewById(R.id.errorContainer)
        websiteLink = view.findViewById(R.id.tvWebsiteLink)

        view.findViewById<View>(R.id.btnBack).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // 处理系统返回键
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            // The callback is tied to viewLifecycleOwner, so it is removed when this view is
            // destroyed. Pressing back pops the stack, the same as btnBack.
            override fun handleOnBackPressed() {
                parentFragmentManager.popBackStack()
            }
        })

        errorContainer.findViewById<View>(R.id.btnRetry).setOnClickListener {
            DevWorksCenter.retry(requireContext())
        }

        // 配置 website 链接（带轻量点击动画）
        websiteLink.text = "dev.example"
        websiteLink.setOnClickListener { openUrl("https://dev.example/") }
        // The listener returns false, so the touch is not consumed and the click listener still
        // fires. The view shrinks to 0.92 on press and returns to 1 on release or cancel.
        websiteLink.setOnTouchListener { v, event ->
            when (event.action) {
                android.view.MotionEvent.ACTION_DOWN -> v.animate().scaleX(0.92f).scaleY(0.92f).setDuration(100).start()
                android.view.MotionEvent.ACTION_UP,
                android.view.MotionEvent.ACTION_CANCEL -> v.animate().scaleX(1f).scaleY(1f).setDuration(100).start()
            }
            false
        }

        // 初始化 + 订阅
        DevWorksCenter.init(requireContext())
        // repeatOnLifecycle stops collecting when the view drops below STARTED and restarts on
        // return, so render only runs while the view is started. init is called before collection
        // begins.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                DevWorksCenter.state.collect { render(it) }
            }
        }

        return view
    }
}
