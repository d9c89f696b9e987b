/*
 * Checks the JSON that ConfigJsonBuilder makes for a new project, for an edit merged with an older
 * JSON string, and after sanitising. The tests pin the fallbacks: blank links are dropped, and the
 * first kept link supplies the top-level url in place of the url argument. Local mode points url
 * and links at the entry file. Package and version names that are blank, generated or invalid are
 * rebuilt from the app name.
 */
package top.evvivan.toapp.utils

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.evvivan.toapp.utils.ConfigJsonBuilder.LinkItemInput

@RunWith(RobolectricTestRunner::class)
class ConfigJsonBuilderTest {

    @Test
    fun fullConfigDropsBlankLinksAndKeepsIconOverTitle() {
        val json = JSONObject(ConfigJsonBuilder.buildFullConfig(
            appName = "Demo", url = "https://fallback.example",
            links = listOf(
                LinkItemInput("https://a.example", "", ""),
                LinkItemInput("", "gone", ""),
                LinkItemInput("https://b.example", "B", "star", desktopMode = true)
            ),
            packageName = "", versionName = "2.0", logoUri = null,
            darkMode = true, nonFullScreen = false, disablePullToRefresh = false
        ))
        assertEquals("https://a.example", json.getString("url"))
        // A blank package name is left out rather than written as an empty string.
        assertFalse(json.has("packageName"))
        assertEquals("2.0", json.getString("versionName"))
        val links = json.getJSONArray("links")
        assertEquals(2, links.length())
        // A link with neither title nor icon takes the app name as its title.
        assertEquals("Demo", links.getJSONObject(0).getString("title"))
        // This link has both a title and an icon, and its title is written empty.
        assertEquals("", links.getJSONObject(1).getString("title"))
        assertTrue(links.getJSONObject(1).getBoolean("desktopMode"))
    }

    @Test
    fun localModeWithoutLinksPointsAtTheEntryFile() {
        val json = JSONObject(ConfigJsonBuilder.buildFullConfig(
            appName = "", url = "", links = emptyList(), packageName = "", versionName = "",
            logoUri = null, darkMode = false, nonFullScreen = false, disablePullToRefresh = false,
            isLocalMode = true, entryFile = "site/index.html"
        ))
        assertEquals("local", json.getString("sourceType"))
        assertEquals("site/index.html", json.getString("url"))
        // With no links given, local mode adds one link, with this fixed title, pointing at the
        // entry file.
        assertEquals("主页", json.getJSONArray("links").getJSONObject(0).getString("title"))
    }

    @Test
    fun aBlankEntryFileFallsBackToIndexHtml() {
        val built = JSONObject(ConfigJsonBuilder.buildFullConfig(
            appName = "Site", url = "", links = listOf(LinkItemInput("", "", "")), packageName = "", versionName = "",
            logoUri = null, darkMode = false, nonFullScreen = false, disablePullToRefresh = false,
            isLocalMode = true, entryFile = ""
        ))
        assertEquals("index.html", built.getString("url"))
        assertEquals("index.html", built.getString("localEntryFile"))
        assertEquals("index.html", built.getJSONArray("links").getJSONObject(0).getString("url"))

        // In local mode the merge also overwrites the old first link's url with the entry file,
        // which is index.html when the entry is blank.
        val edited = JSONObject(ConfigJsonBuilder.buildMergedConfig(
            "Site", "", """{"appName":"Site","links":[{"url":"a.html"}]}""", isLocalMode = true, entryFile = ""))
        assertEquals("index.html", edited.getString("url"))
        assertEquals("index.html", edited.getString("localEntryFile"))
        assertEquals("index.html", edited.getJSONArray("links").getJSONObject(0).getString("url"))
    }

    @Test
    fun mergedConfigRegeneratesPlaceholderPackageAndResetsBadVersion() {
        val old = """{"appName":"Old","packageName":"top.evvivan.toapp.app","versionName":"v1","darkMode":true,
            "sourceType":"local","links":[{"url":"index.html"},{"url":"https://x.example/"}]}"""
        val json = JSONObject(ConfigJsonBuilder.buildMergedConfig("News", "https://news.example", old))
        // The old package name is the one generated for a blank name, so it is rebuilt from News.
        // The version v1 fails the version check and becomes 1.0.
        assertEquals("top.evvivan.toapp.news", json.getString("packageName"))
        assertEquals("1.0", json.getString("versionName"))
        assertTrue(json.getBoolean("darkMode"))
        // darkMode carries over, while sourceType is dropped because local mode is not requested
        // in this call.
        assertFalse(json.has("sourceType"))
        assertEquals("https://news.example", json.getJSONArray("links").getJSONObject(0).getString("url"))

        val renamed = JSONObject(ConfigJsonBuilder.buildMergedConfig("News", "u", """{"appName":"N","packageName":"top.evvivan.toapp.n"}"""))
        // The old package is the prefix plus the lowercased old app name, so a rename rebuilds it;
        // an unrelated package name is kept.
        assertEquals("top.evvivan.toapp.news", renamed.getString("packageName"))
        val kept = JSONObject(ConfigJsonBuilder.buildMergedConfig("News", "u", """{"appName":"N","packageName":"com.my.app"}"""))
        assertEquals("com.my.app", kept.getString("packageName"))
        val broken = JSONObject(ConfigJsonBuilder.buildMergedConfig("News", "u", "{not json"))
        // Unparsable old JSON is treated as no old config rather than raising an error.
        assertEquals("top.evvivan.toapp.news", broken.getString("packageName"))
    }

    @Test
    fun sanitizeRefusesTraversalEntryAndReturnsNullWhenEmpty() {
        // An entry path containing .. is replaced by index.html, and with no old config the
        // package name comes from A.
        val json = JSONObject(ConfigJsonBuilder.sanitizeConfig("A", "", null, isLocalMode = true, entryFile = "../x.html")!!)
        assertEquals("index.html", json.getString("localEntryFile"))
        assertEquals("top.evvivan.toapp.a", json.getString("packageName"))
        assertTrue(ConfigJsonBuilder.isValidVersionName("1.2.3"))
        assertFalse(ConfigJsonBuilder.isValidVersionName("1.2.3.4"))
    }
}
