/*
 * Shows an acknowledgements screen whose buttons each open an external web page through openUrl.
 * The toolbar back button and system back both pop this fragment.
 */
package top.evvivan.toapp

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

import top.evvivan.toapp.utils.EdgeToEdgeUtils

/**
 * 开源声明 Fragment
 * 展示应用中使用的开源组件
 */
class OpenSourceFragment : Fragment() {

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.fragment_open_source, container, false)
    // Here the padding goes on the whole root view, while the icon picker applies it to its grid
    // only.
    EdgeToEdgeUtils.applyNavBarBottomPadding(view)
        view.findViewById<View>(R.id.btnBack).setOnClickListener {
            parentFragmentManager.popBackStack()
        }
        // Registered with viewLifecycleOwner, so it is dropped when this view is destroyed and
        // does not outlive the screen.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                parentFragmentManager.popBackStack()
            }
        })

    // Every entry follows one pattern, a fixed URL passed to openUrl. Adding one needs a button id
    // in fragment_open_source and a matching listener here.
    view.findViewById<View>(R.id.btnBaidu).setOnClickListener {
      openUrl("https://mtj.baidu.com/")
    }

    view.findViewById<View>(R.id.btnLiquidGlass).setOnClickListener {
      openUrl("https://github.com/Kyant0/AndroidLiquidGlass")
    }

    // Iconsax链接
    view.findViewById<View>(R.id.btnIconsax).setOnClickListener {
      openUrl("https://app.iconsax.io/")
    }

    // Favicon链接
    view.findViewById<View>(R.id.btnFavicon).setOnClickListener {
      openUrl("https://favicon.im/")
    }

    // Icons8链接
    view.findViewById<View>(R.id.btnIcons8).setOnClickListener {
      openUrl("https://igoutu.cn/icons")
    }

    return view
  }

  /**
   * Opens the link with ACTION_VIEW, so it leaves the app for whichever app handles the URL. With no
   * such app the tap does nothing.
   */
  private fun openUrl(url: String) {
    try {
      val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
      startActivity(intent)
    } catch (e: Exception) {
      e.printStackTrace()
    }
  }
}
