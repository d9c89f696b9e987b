/*
 * Test helpers that serve files over a local HTTPS server, clear the state that singletons and the
 * database keep between tests, record privacy consent and start MainActivity on a chosen tab.
 * serve must run before the code under test connects, because it swaps the default TLS socket
 * factory. mainActivity records consent first, so the consent screen is skipped.
 */
package top.evvivan.toapp

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import standin.StandInServer
import top.evvivan.toapp.data.db.AppDatabase
import java.io.File
import java.nio.file.Files
import javax.net.ssl.HttpsURLConnection

/** Test helper: runs the stand-in server on files the test writes ("host/path" to content). */
object StandIn {
    fun serve(files: Map<String, Any>): StandInServer {
        // Each call gets a new temporary folder, so files from earlier tests are never served. In
        // a key such as host/path the first part becomes a sub-folder, and StandInServer also puts
        // that name into its certificate.
        val root = Files.createTempDirectory("stand-in-root").toFile()
        files.forEach { (path, body) ->
            val file = File(root, path).apply { parentFile.mkdirs() }
            if (body is ByteArray) file.writeBytes(body) else file.writeText(body.toString())
        }
        val server = StandInServer.start(root, 443)
        // This is process-wide: every HttpsURLConnection opened later, in this test or a later
        // one, uses this factory until another serve call replaces it.
        HttpsURLConnection.setDefaultSSLSocketFactory(server.clientContext().socketFactory)
        return server
    }

    /** Forgets the state a singleton `object` keeps between tests: sets the named fields to null or empty. */
    fun reset(target: Any, vararg fields: String) {
        fields.forEach { name ->
            val field = target.javaClass.getDeclaredField(name).apply { isAccessible = true }
            // Only fields whose type is a List get an empty list. Every other field is set to
            // null, even one that Kotlin declares non-nullable.
            field.set(target, if (List::class.java.isAssignableFrom(field.type)) emptyList<Any>() else null)
        }
    }

    /**
     * Gives this test an empty per-process database in its own data folder. The new instance is opened
     * at once, so work left over from an earlier test cannot reopen one in that test's folder.
     */
    fun resetDatabase() {
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        // Deleting the file too means getDatabase below builds empty tables instead of finding the
        // last test's rows.
        app.deleteDatabase("toapp_database")
        AppDatabase.getDatabase(app)
    }

    /** Stores whether the user has agreed to the privacy terms, as the consent screen does. */
    fun consent(given: Boolean) {
        RuntimeEnvironment.getApplication().getSharedPreferences("ToAppPrefs", 0).edit()
            .putBoolean("privacy_consent_accepted", given).putInt("consent_version", 1).commit()
    }

    /** Starts MainActivity past the consent screen and opens the tab [index]. */
    fun mainActivity(index: Int = 0): MainActivity {
        // FileProvider caches its roots per process; each test has its own data folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        consent(true)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        main.selectedTabIndex = index
        main.showTab(index)
        Semantics.settle(300)
        return main
    }

    /** The Home tab's project list, once it has rows, laid out so they are bound. */
    fun homeList(main: MainActivity): RecyclerView {
        val list = main.supportFragmentManager.findFragmentByTag("home")!!.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // If no row arrives within 10 s, the list is returned empty rather than failing here.
        await { (list.adapter?.itemCount ?: 0) > 0 }
        layOut(list)
        return list
    }

    /** Lays [view] out on a 1080 x 1920 px area, so a RecyclerView binds its rows. */
    fun layOut(view: android.view.View) {
        val exactly = android.view.View.MeasureSpec.EXACTLY
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, exactly), android.view.View.MeasureSpec.makeMeasureSpec(1920, exactly))
        view.layout(0, 0, 1080, 1920)
    }

    /** Waits (up to 10 s) until [done] holds, letting the main looper run meanwhile. */
    fun await(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        // After the deadline the loop just ends, so callers must assert the condition themselves.
        while (!done() && System.currentTimeMillis() < end) Semantics.settle(32)
    }
}
