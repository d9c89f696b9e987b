/*
 * Builds the support screen: payment and donation buttons, a checkbox that saves a sponsored flag
 * and fires confetti, and a sponsor list fetched from a remote JSON file. onCreateView wires every
 * listener and then calls loadSponsorList. That method runs fetchSponsors on the IO dispatcher
 * and, back on the main thread, fills the container with rows from createSponsorRow separated by
 * thin dividers. The sponsored flag lives in a SharedPreferences file under a public key, so other
 * code can read the same value.
 */
package top.evvivan.toapp

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import nl.dionsegijn.konfetti.core.Party
import nl.dionsegijn.konfetti.core.Position
import nl.dionsegijn.konfetti.core.emitter.Emitter
import nl.dionsegijn.konfetti.xml.KonfettiView

import top.evvivan.toapp.utils.EdgeToEdgeUtils

/**
 * Builds all of its views in code apart from the inflated layout, and holds no fields. State lives
 * only in the views and in SharedPreferences.
 */
class SupportMeFragment : Fragment() {

    companion object {
        /** 赞助者名单 JSON 地址 */
        private const val SPONSORS_JSON_URL =
            "https://json.sponsors.example/Support-me/sponsors.json"

        /** 赞助标记持久化 key */
        const val KEY_SPONSORED = "user_sponsored"

        /**
         * Pairs with KEY_SPONSORED. Any reader of the sponsored flag must open this same file
         * name, or it will always see the default false.
         */
        private const val PREFS_NAME = "ToAppPrefs"
    }

    // ----------------------------------------------------------------
    // 数据模型
    // ----------------------------------------------------------------

    data class SponsorData(
        @SerializedName("sponsors") val sponsors: List<SponsorItem> = emptyList()
    )

    /**
     * Every parameter has a default, so Kotlin generates a no-arg constructor. A sponsor whose
     * JSON lacks a name or amount therefore keeps the empty name or 0.0.
     */
    data class SponsorItem(
        @SerializedName("name") val name: String = "",
        @SerializedName("amount") val amount: Double = 0.0
    )

    // ----------------------------------------------------------------
    // 视图构建
    // ----------------------------------------------------------------

    /** 创建一行赞助者：左侧名字（主色调），右侧金额 */
    private fun createSponsorRow(sponsor: SponsorItem): LinearLayout {
        val context = requireContext()
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            setPadding(dpToPx(16), dpToPx(10), dpToPx(16), dpToPx(10))
            gravity = Gravity.CENTER_VERTICAL
        }

        // 赞助者名字
        val nameView = TextView(context).apply {
            // Zero width with weight 1 lets the name take all space left over. This pushes the
            // amount to the right edge of the row.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            )
            text = sponsor.name
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            val tv = android.util.TypedValue()
            // With resolveRefs true, tv.data holds the final packed colour. It is passed straight
            // to setTextColor.
            context.theme.resolveAttribute(android.R.attr.colorPrimary, tv, true)
            setTextColor(tv.data)
        }

        // 赞助金额
        val amountView = TextView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            // The format uses the default locale and two decimals, so an amount of 12.5 shows as
            // "¥ 12.50" where the locale uses a dot.
            text = String.format("¥ %.2f", sponsor.amount)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            val tv = android.util.TypedValue()
            context.theme.resolveAttribute(androidx.appcompat.R.attr.colorAccent, tv, true)
            setTextColor(tv.data)
            setTypeface(Typeface.DEFAULT_BOLD)
        }

        row.addView(nameView)
        row.addView(amountView)
        return row
    }

    /** dp -> px 转换 */
    private fun dpToPx(dp: Int): Int {
        // applyDimension returns a float and toInt truncates it. At density 2.625, 10dp gives
        // 26.25 and becomes 26 px.
        return android.util.TypedValue.applyDimension(
            android.util.TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(),
            resources.displayMetrics
        ).toInt()
    }

    // ----------------------------------------------------------------
    // 数据获取
    // ----------------------------------------------------------------

    /** 从 URL 获取并解析赞助者 JSON */
    private fun fetchSponsors(): SponsorData? {
        // Declared outside try so that finally can still disconnect when opening or reading the
        // connection throws.
        var conn: HttpURLConnection? = null
        return try {
            conn = (URL(SPONSORS_JSON_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
                setRequestProperty("Accept", "application/json")
            }
            // Any status other than 200, including redirects that are not followed, gives null.
            // The caller treats this the same as a parse failure.
            if (conn.responseCode == HttpURLConnection.HTTP_OK) {
                val text = BufferedReader(
                    InputStreamReader(conn.inputStream, Charsets.UTF_8), 8192
                ).use { it.readText() }
                // Gson returns null for an empty body and throws on malformed JSON. The catch
                // below turns that throw into null too.
                Gson().fromJson(text, SponsorData::class.java)
            } else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            conn?.disconnect()
        }
    }

    // ----------------------------------------------------------------
    // 赞助者名单加载
    // ----------------------------------------------------------------

    /** 加载赞助者名单：协程获取 JSON，确保不卡 UI 线程 */
    private fun loadSponsorList(view: View) {
        val container = view.findViewById<LinearLayout>(R.id.sponsorListContainer)
        val statusText = view.findViewById<TextView>(R.id.tvSponsorStatus)

        // Scoped to the view lifecycle, so the fetch is cancelled if the view is destroyed before
        // it finishes.
        viewLifecycleOwner.lifecycleScope.launch {
            val data = withContext(Dispatchers.IO) { fetchSponsors() }
            // Guards the later requireContext and getString calls, which throw once the fragment
            // is detached.
            if (!isAdded) return@launch
            // A null result and an empty sponsor list both fall through to the failure message.
            if (data != null && data.sponsors.isNotEmpty()) {
                statusText.visibility = View.GONE
                // A divider goes before every row except the first, so three sponsors give three
                // rows and two dividers.
                data.sponsors.forEachIndexed { idx, sponsor ->
                    if (idx > 0) {
                        // 添加分隔线
                        val divider = View(requireContext()).apply {
                            // The divider is one pixel tall and inset 16dp at the start, so it
                            // lines up with the row padding.
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT, 1
                            ).apply { marginStart = dpToPx(16) }
                            setBackgroundColor(
                                ContextCompat.getColor(requireContext(), R.color.ios_separator)
                            )
                        }
                        container.addView(divider)
                    }
                    container.addView(createSponsorRow(sponsor))
                }
            } else {
                statusText.text = getString(R.string.sponsor_list_failed)
            }
        }
    }

    // ----------------------------------------------------------------
    // 支付与外链
    // ----------------------------------------------------------------

    /** 尝试直接唤起支付宝，失败则打开二维码链接 */
    private fun openAlipay(qrUrl: String) {
        // Encoding makes the whole link one query value, so its own ? and & do not split the outer
        // URI.
        val encodedUrl = Uri.encode(qrUrl)
        val alipayUri = Uri.parse(
            "alipays://platformapi/startapp?saId=10000007&qrcode=$encodedUrl"
        )
        try {
            // If no installed app handles this scheme, startActivity throws, and the plain web
            // link is opened instead.
            startActivity(Intent(Intent.ACTION_VIEW, alipayUri))
        } catch (_: Exception) {
            openUrl(qrUrl)
        }
    }

    /** 打开外部浏览器链接 */
    private fun openUrl(url: String) {
        try {
            // Errors such as having no browser are only logged, so a click with no handler does
            // nothing visible.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // ----------------------------------------------------------------
    // 彩色纸屑效果
    // ----------------------------------------------------------------

    /** 从底部中心向上喷射彩色纸屑 */
    private fun showConfetti(konfettiView: KonfettiView) {
        // Each confetti piece takes one of these six colours.
        val colors = listOf(
            Color.parseColor("#FFD700"),
            Color.parseColor("#FF6B6B"),
            Color.parseColor("#4ECDC4"),
            Color.parseColor("#45B7D1"),
            Color.parseColor("#FFA07A"),
            Color.parseColor("#98D8C8")
        )
        // 从底部中心向上喷射
        konfettiView.start(
            // 单次发射：300 毫秒内最多 100 片
            Party(
                angle = 270,
                spread = 45,
                speed = 30f,
                maxSpeed = 50f,
                damping = 0.9f,
                colors = colors,
                emitter = Emitter(
                    duration = 300, TimeUnit.MILLISECONDS).max(100),
                position = Position.Relative(0.5, 1.0)
            )
        )
    }

    // ----------------------------------------------------------------
    // Fragment 生命周期
    // ----------------------------------------------------------------

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val view = inflater.inflate(R.layout.fragment_support_me, container, false)

        // The nav-bar bottom padding goes on the scroll view, so the last item can scroll clear of
        // the navigation bar.
        val scrollView = view.findViewById<View>(R.id.scrollView)

        // 适配导航栏底部内边距
        EdgeToEdgeUtils.applyNavBarBottomPadding(scrollView)

        // 返回按钮
        view.findViewById<View>(R.id.btnBack).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // 拦截系统返回键
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                // The callback is created enabled and tied to viewLifecycleOwner. While this view
                // exists, system back always pops the back stack, the same as the on-screen back
                // button.
                override fun handleOnBackPressed() {
                    parentFragmentManager.popBackStack()
                }
            })

        // 支付宝按钮（优先直接唤起支付宝，失败则打开二维码）
        view.findViewById<View>(R.id.btnAlipay).setOnClickListener {
            openAlipay("https://qr.alipay.com/YOUR_ALIPAY_QR_CODE")
        }

        // Ko-fi 按钮
        view.findViewById<View>(R.id.btnKofi).setOnClickListener {
            openUrl("https://ko-fi.com/example")
        }

        // 已赞助复选框 + 纸屑效果
        val checkbox = view.findViewById<CheckBox>(R.id.cbSponsored)
        val konfettiView = view.findViewById<KonfettiView>(R.id.konfettiView)
        // Uses the same file and key as the companion constants, so the saved flag is the one
        // other screens read.
        val prefs = requireContext().getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE)
        // The saved state is applied before the listener is attached. Restoring a checked box
        // therefore neither fires confetti nor writes the value again.
        checkbox.isChecked = prefs.getBoolean(KEY_SPONSORED, false)
        checkbox.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean(KEY_SPONSORED, isChecked).commit()
            // Confetti plays only when the box becomes checked. Unchecking just saves false.
            if (isChecked) showConfetti(konfettiView)
        }

        // 加载赞助者名单
        loadSponsorList(view)

        // The sponsor fetch has already been launched by now; rows are added to this view when it
        // finishes.
        return view
    }
}
