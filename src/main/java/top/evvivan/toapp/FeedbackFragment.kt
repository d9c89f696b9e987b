/*
 * Feedback screen with two routes: an email prefilled with device details and the app log, or an
 * online form opened in a WebPageFragment. onCreateView wires the back button, system back and the
 * two action buttons. sendFeedbackEmail builds the email text on the IO dispatcher. It then
 * switches to the main thread to show a chooser for a mailto intent.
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
import android.widget.Button
import android.widget.ImageView

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import top.evvivan.toapp.utils.AppLogger
import top.evvivan.toapp.utils.EdgeToEdgeUtils

/**
 * 意见反馈界面
 * 收集设备信息并通过邮件发送
 */
class FeedbackFragment : Fragment() {

    private lateinit var btnSendEmail: Button
    private lateinit var btnOnlineForm: Button
    private lateinit var btnBack: ImageView

    /**
     * Uses the PackageInfoFlags overload from API 33 (TIRAMISU) and the deprecated int-flags call
     * below that. Any exception or a null versionName yields an empty string.
     */
    private fun getAppVersionName(context: Context): String {
        return try {
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            packageInfo.versionName ?: ""
        } catch (e: Exception) { "" }
    }

    /**
     * Builds five labelled lines, each ending in a newline, for example "Device Model: X\nAndroid
     * Version: 14 (API 34)\n", followed by app version, manufacturer and brand.
     */
    private fun getDeviceInfo(context: Context): String {
        val deviceModel = "Device Model: " + Build.MODEL + "\n"
        val androidVersion = "Android Version: " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n"
        val appVersion = "App Version: " + getAppVersionName(context) + "\n"
        val manufacturer = "Manufacturer: " + Build.MANUFACTURER + "\n"
        val brand = "Brand: " + Build.BRAND + "\n"
        return deviceModel + androidVersion + appVersion + manufacturer + brand
    }

    /**
     * 打开在线反馈表单
     */
    private fun openOnlineForm() {
        val onlineFormTitle = getString(R.string.online_form)

        // Replaces the content of fragment_container and adds the change to the back stack, so
        // back returns here. The four animations cover enter and exit, then their reverse on pop.
        parentFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right
            )
            .replace(R.id.fragment_container, WebPageFragment.newInstance("https://wj.qq.com/s2/26926681/41db/", onlineFormTitle))
            .addToBackStack(null)
            .commit()
    }

    /**
     * 发送反馈邮件
     */
    private fun sendFeedbackEmail() {
        // The context and resources are captured on the main thread before the coroutine starts.
        // If the fragment has no context, the click does nothing.
        val ctx = context ?: return
        val res = resources
        // lifecycleScope belongs to the fragment, not its view, so this work is cancelled when the
        // fragment is destroyed. Reading the log runs off the main thread.
        lifecycleScope.launch(Dispatchers.IO) {
            // 收集设备信息和日志
            val logContent = AppLogger.getLogContent(ctx) ?: ""
            val deviceInfo = getDeviceInfo(ctx)

            // 构建邮件内容
            val emailSubject = res.getString(R.string.feedback_email_subject)
            // deviceInfo and logContent fill the two format arguments of feedback_email_body, in
            // that order.
            val emailBody = res.getString(R.string.feedback_email_body, deviceInfo, logContent)

            withContext(Dispatchers.Main) {
                // 创建邮件发送意图
                val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:feedback@mail.example")
                    putExtra(Intent.EXTRA_SUBJECT, emailSubject)
                    putExtra(Intent.EXTRA_TEXT, emailBody)
                }

                try {
                    // Building the chooser title and starting the activity both sit inside the
                    // try, so a failure in either is only printed.
                    startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_feedback, container, false)

        // 应用底部边距适配
        val scrollView = view.findViewById<View>(R.id.scrollView)
        EdgeToEdgeUtils.applyNavBarBottomPadding(scrollView)

        // 初始化控件
        btnBack = view.findViewById(R.id.btnBack)
        btnSendEmail = view.findViewById(R.id.btnSendEmail)
        btnOnlineForm = view.findViewById(R.id.btnOnlineForm)

        // 设置点击监听器
        btnBack.setOnClickListener { parentFragmentManager.popBackStack() }

        // 处理系统返回键
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            // Registered with viewLifecycleOwner, so the callback is removed along with the view.
            // Back pops the stack, the same as btnBack.
            override fun handleOnBackPressed() {
                parentFragmentManager.popBackStack()
            }
        })

        btnSendEmail.setOnClickListener { sendFeedbackEmail() }
        btnOnlineForm.setOnClickListener { openOnlineForm() }

        return view
    }
}
