package top.evvivan.toapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.launch
import top.evvivan.toapp.notice.NoticeCenter

/**
 * Profile tab: rows that open Settings, About, Support me, Dev works, Project transfer and the
 * announcements; a crown once the user has sponsored, and a dot while notices are unread.
 */
class ProfileFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_profile, container, false)
        mapOf(
            R.id.btnSettings to { SettingsFragment() },
            R.id.btnAbout to { AboutAppFragment() },
            R.id.btnSupport to { SupportMeFragment() },
            R.id.btnDevWorks to { DevWorksFragment() },
            R.id.btnProjectTransfer to { ProjectTransferFragment() },
            R.id.btnNotice to { AnnouncementFragment() }
        ).forEach { (id, page) -> view.findViewById<View>(id).setOnClickListener { open(page()) } }

        val dot = view.findViewById<View>(R.id.ivNoticeDot)
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                NoticeCenter.unreadCountState.collect { dot.visibility = if (it > 0) View.VISIBLE else View.GONE }
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        val sponsored = requireContext().getSharedPreferences("ToAppPrefs", Context.MODE_PRIVATE)
            .getBoolean(SupportMeFragment.KEY_SPONSORED, false)
        view?.findViewById<View>(R.id.ivCrown)?.visibility = if (sponsored) View.VISIBLE else View.GONE
    }

    private fun open(page: Fragment) {
        if (parentFragmentManager.isStateSaved) return
        parentFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right
            )
            .replace(R.id.fragment_container, page)
            .addToBackStack(null)
            .commit()
    }
}
