/*
 * Drives the real activities against a map of served responses. The launcher starts the consent
 * activity, which is built from that started intent; ticking agree and pressing enter starts the
 * main activity, built the same way. Waiting for semantics texts and then settling for 2000 ms
 * lets loads and Compose effects finish before the capture. show() gathers texts from both the
 * View tree and Semantics, prints them and renders the top view into a PNG.
 */
package top.evvivan.toapp

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): launches the launcher activity under Robolectric with the stand-in
 * server, walks through the consent screen into the main screen, prints the texts each screen shows
 * and saves a screenshot of each under target/screens/. Run with `mvn -B test -Dtest=AppStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        // Keys are host-and-path strings without a scheme, each mapped to a response body.
        val served = mapOf(
            "notices.example/ToApp/notices.json" to """{"version":1,"announcements":[{"id":"welcome","important":true,
                "title":{"zh":"欢迎","en":"Welcome"},"content":{"zh":"欢迎使用","en":"Thanks for trying the app"},
                "publish_time":"2026-01-01T00:00:00Z"}]}""",
            "update.example/ToApp/version.json" to """{"versionName":"1.0","downloadUrl":"https://update.example/app.apk"}"""
        )
        // use ends the serving when the block finishes, even when a step throws.
        StandIn.serve(served).use {
            val launcher = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Robolectric does not launch a started activity by itself, so each next activity is
            // built from the intent its predecessor started.
            val consent = Robolectric.buildActivity(PrivacyConsentActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().visible().get()
            show("consent", consent)
            // The checkbox is ticked before the enter button is pressed.
            consent.findViewById<CheckBox>(R.id.cbAgree).performClick()
            consent.findViewById<Button>(R.id.btnEnterApp).performClick()
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(consent).nextStartedActivity).setup().visible().get()
            // Waits until Compose exposes some text in its semantics tree, then settles so that
            // later updates land too.
            StandIn.await { Semantics.texts(main.window.decorView).isNotEmpty() }
            Semantics.settle(2000)
            show("main", main)
        }
    }

    private fun show(name: String, activity: Activity) {
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        fun walk(view: View) {
            // A hidden view is left out together with everything below it.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotBlank()) texts += view.text.toString()
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(root)
        // Semantics texts are appended after the View texts, so content drawn by Compose is listed
        // as well.
        texts += Semantics.texts(root)
        println("== $name screen ==")
        texts.forEach { println("  $it") }

        // A view not yet laid out has zero size; at least 1×1 keeps Bitmap.createBitmap from
        // rejecting the size.
        val width = root.width.coerceAtLeast(1)
        val height = root.height.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory; missing parent directories are created
        // first.
        val file = File("target/screens/$name.png").apply { parentFile!!.mkdirs() }
        // PNG is lossless, so the quality value of 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("  screenshot: ${file.absolutePath}")
    }
}
