/*
 * Shows the notices from NoticeCenter as a list, newest first, and redraws the list each time
 * NoticeCenter.noticesState emits while the view is at least STARTED. Each time the screen resumes
 * it asks NoticeCenter to refresh. A tap on a row marks that notice read, hides its unread dot,
 * may fire confetti and opens a dialog with the full text. The confetti overlay is added to the
 * window's decor view in onCreateView and removed in onDestroyView, so it lives only as long as
 * this fragment's view.
 */
package top.evvivan.toapp

import android.graphics.Color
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
import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.emitter.Emitter
import nl.dionsegijn.konfetti.xml.KonfettiView
import top.evvivan.toapp.notice.NoticeCenter
import top.evvivan.toapp.ui.dialog.DialogHelper
import top.evvivan.toapp.utils.EdgeToEdgeUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

class AnnouncementFragment : Fragment() {

    /**
     * This is the overlay placed on the decor view. It is null before onCreateView and after
     * onDestroyView, and showConfettiFromAllSides does nothing while it is null.
     */
    private var topKonfetti: KonfettiView? = null

    /**
     * The formatter is built once with the device's default locale and reused for each row's
     * publish time.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())

    /**
     * The overlay goes on the decor view so the confetti covers the whole window, not only this
     * fragment's layout. The early return stops a second overlay from stacking up; if the decor
     * view is not a ViewGroup, confetti is simply not available.
     */
    private fun attachTopKonfetti() {
        if (topKonfetti != null) return
        val decor = requireActivity().window.decorView as? ViewGroup ?: return
        val konfettiView = KonfettiView(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            // The overlay is neither clickable nor focusable, so it does not claim the taps meant
            // for the list beneath it.
            isClickable = false
            isFocusable = false
        }
        decor.addView(konfettiView)
        topKonfetti = konfettiView
    }

    private fun bindList(root: View) {
        val list = root.findViewById<LinearLayout>(R.id.noticeListRoot)
        val empty = root.findViewById<TextView>(R.id.noticeEmpty)
        // bindList runs again on every emission, so old rows are cleared first to avoid
        // duplicates. The emitted value itself is ignored, and visibleNotices() is read again.
        list.removeAllViews()

        // Notices are sorted by publishTime in milliseconds, largest first; two notices with equal
        // times keep their incoming order.
        val items = NoticeCenter.visibleNotices().sortedByDescending { it.publishTime.time }
        if (items.isEmpty()) {
            empty.visibility = View.VISIBLE
            return
        }
        empty.visibility = View.GONE

        val inflater = layoutInflater
        items.forEachIndexed { index, n ->
            val row = inflater.inflate(R.layout.notice_item, list, false)
            val tvTitle = row.findViewById<TextView>(R.id.tvTitle)
            val tvImportant = row.findViewById<TextView>(R.id.tvImportantBadge)
            val tvMeta = row.findViewById<TextView>(R.id.tvMeta)
            val dot = row.findViewById<View>(R.id.ivItemDot)
            val divider = row.findViewById<View>(R.id.noticeDivider)

            tvTitle.text = NoticeCenter.titleFor(n)
            tvImportant.visibility = if (n.important) View.VISIBLE else View.GONE
            tvMeta.text = dateFormat.format(Date(n.publishTime.time))

            // The dot shows only when the notice is unread and NoticeCenter says it is still
            // reminding. A read notice, or one whose reminder is over, shows no dot.
            val showDot = !NoticeCenter.isRead(n.id) && NoticeCenter.isReminding(n)
            dot.visibility = if (showDot) View.VISIBLE else View.GONE

            row.findViewById<View>(R.id.noticeRow).setOnClickListener {
                // The notice is marked read before the dot captured for this row is hidden, so the
                // dot stays gone when the list is rebuilt.
                NoticeCenter.markRead(n.id)
                dot.visibility = View.GONE
                if (n.confetti) showConfettiFromAllSides()
                DialogHelper.showAlertDialog(
                    context = requireContext(),
                    lifecycleOwner = viewLifecycleOwner,
                    title = NoticeCenter.titleFor(n),
                    message = NoticeCenter.contentFor(n),
                    primaryButtonText = getString(android.R.string.ok),
                    onPrimaryClick = {}
                )
            }
            list.addView(row)
            // Only the last row loses its divider. For example, with 3 items, index 2 meets 2 >= 2
            // and is hidden, while indexes 0 and 1 keep theirs.
            if (index >= items.size - 1) {
                divider.visibility = View.GONE
            }
        }
    }

    /**
     * Fires six bursts at once from the top, the sides, the top corners and the bottom, all using
     * the same six colors.
     */
    private fun showConfettiFromAllSides() {
        val view = topKonfetti ?: return

        val colors = listOf(
            Color.parseColor("#FFD700"), Color.parseColor("#FF6B6B"), Color.parseColor("#4ECDC4"),
            Color.parseColor("#45B7D1"), Color.parseColor("#FF8C42"), Color.parseColor("#98D8C8")
        )

        view.start(
            createParty(colors, 90, 110, 0.5, 0.02),   // 上方
            createParty(colors, 0, 60, 0.02, 0.5),   // 左侧
            createParty(colors, 180, 60, 0.98, 0.5),   // 右侧
            createParty(colors, 45, 80, 0.05, 0.05),   // 左上角
            createParty(colors, 135, 80, 0.95, 0.05),   // 右上角
            createParty(colors, 270, 110, 0.5, 0.98)    // 底部
        )
    }

    /**
     * The position is a fraction of the overlay's width and height, so (0.5, 0.02) is the top
     * centre. The angle is in degrees and spread is the width of the cone. Each burst sends up to
     * 45 particles over 400 ms, so the six together can send up to 270.
     */
    private fun createParty(colors: List<Int>, angle: Int, spread: Int, x: Double, y: Double) =
        Party(
            angle = angle,
            spread = spread,
            speed = 22f,
            maxSpeed = 42f,
            damping = 0.9f,
            colors = colors,
            position = Position.Relative(x, y),
            emitter = Emitter(400L, TimeUnit.MILLISECONDS).max(45)
        )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.fragment_notice, container, false)
        EdgeToEdgeUtils.applyNavBarBottomPadding(root)
        root.findViewById<View>(R.id.btnBack).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    parentFragmentManager.popBackStack()
                }
            }
        )

        attachTopKonfetti()

        // repeatOnLifecycle stops the collection when the view drops below STARTED and starts it
        // again on return, so the list is never rebuilt while the screen is hidden.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                NoticeCenter.noticesState.collect {
                    bindList(root)
                }
            }
        }

        return root
    }

    override fun onDestroyView() {
        // The decor view outlives this fragment's view, so the overlay is removed here; otherwise
        // it would stay on top of later screens. Setting it to null lets the next onCreateView
        // attach a fresh overlay.
        topKonfetti?.let { v ->
            (v.parent as? ViewGroup)?.removeView(v)
        }
        topKonfetti = null
        super.onDestroyView()
    }

    override fun onResume() {
        super.onResume()
        // A refresh is requested on every resume, including a return from another screen. Any
        // change it produces reaches the list through the noticesState collection above.
        NoticeCenter.refresh()
    }

}
