/*
 * Serves a notice file from the local HTTPS server, lets NoticeCenter fetch it and expects only
 * notice a to be shown; the one with an expire_time and the one without a publish_time are left
 * out. It then stops the server, clears NoticeCenter's fields and initialises it again. It expects
 * the notice to come back from its cache and markRead to bring the unread count to zero.
 */
package top.evvivan.toapp.notice

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import top.evvivan.toapp.StandIn

@RunWith(RobolectricTestRunner::class)
class NoticeCenterTest {

    @Test
    fun servedNoticesAppearAndStayCachedWhenTheServerIsGone() {
        val json = """{"version":3,"announcements":[
            {"id":"a","title":{"zh":"新版","en":"New"},"content":{"en":"Hello"},"publish_time":"2026-01-01T00:00:00Z"},
            {"id":"old","title":{"en":"Old"},"content":{"en":"x"},"publish_time":"2026-01-01T00:00:00Z","expire_time":"2026-02-01T00:00:00Z"},
            {"id":"bad","title":{"en":"No time"},"content":{"en":"x"}}]}"""
        val server = StandIn.serve(mapOf("notices.example/ToApp/notices.json" to json))
        StandIn.reset(NoticeCenter, "appContext", "allNotices")
        NoticeCenter.init(RuntimeEnvironment.getApplication())
        StandIn.await { NoticeCenter.visibleNotices().isNotEmpty() }
        server.close()

        assertEquals(listOf("a"), NoticeCenter.visibleNotices().map { it.id })
        // Notice a has content only in English, so zhContent is expected to fall back to that
        // text.
        assertEquals("Hello", NoticeCenter.visibleNotices()[0].zhContent)
        assertEquals(1, NoticeCenter.unreadCountState.value)

        StandIn.reset(NoticeCenter, "appContext", "allNotices")
        NoticeCenter.init(RuntimeEnvironment.getApplication())
        assertEquals(listOf("a"), NoticeCenter.visibleNotices().map { it.id })
        NoticeCenter.markRead("a")
        assertEquals(0, NoticeCenter.unreadCountState.value)
    }
}
