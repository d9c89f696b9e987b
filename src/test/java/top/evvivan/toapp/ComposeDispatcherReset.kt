/*
 * Uses reflection on AndroidUiDispatcher: first the backing Lazy of Main, so the check does not
 * itself create the dispatcher, then two private booleans on the existing instance. Nothing is
 * reset when no test has used Compose yet.
 */
package top.evvivan.toapp

import androidx.compose.ui.platform.AndroidUiDispatcher
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin
import kotlin.coroutines.ContinuationInterceptor

/**
 * Test helper, run by Robolectric before each test: Compose's main dispatcher lives for the whole
 * test JVM, while Robolectric empties the main looper after each test. A dispatch that the dispatcher
 * had posted and that was dropped would leave it waiting for good, and no later composition would
 * run its effects. Once the dispatcher exists, this clears its "posted" marks, so its next dispatch
 * posts again and runs the work queued before it. (Posting here would be too early: the post is lost.)
 */
class ComposeDispatcherReset : TestEnvironmentLifecyclePlugin {
    override fun onSetupApplicationState() {
        // Reading the Lazy rather than Main keeps the dispatcher uncreated in a JVM that never
        // used it; the field name follows Kotlin's naming for a delegated property.
        val main = AndroidUiDispatcher::class.java.getDeclaredField("Main\$delegate").apply { isAccessible = true }.get(null) as Lazy<*>
        if (!main.isInitialized()) return
        // Main is a coroutine context whose ContinuationInterceptor element is the dispatcher
        // itself.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        // Both flags are cleared, since either can be left set by a post that was dropped.
        for (name in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }.setBoolean(dispatcher, false)
        }
    }
}
