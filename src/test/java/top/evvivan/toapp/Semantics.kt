/*
 * Finds the Compose roots inside a view tree, flattens each root's semantics tree into a list, and
 * reads shown texts and descriptions from it. It also clicks nodes, enters text and checks for
 * ellipsis by calling the semantics actions directly. The list is rebuilt on every call, so it
 * reflects the current composition. Clicks wait for their node through StandIn.await, while
 * setText and ellipsized read the tree as it is. Every action ends with settle so recomposition
 * and posted work run before the caller asserts.
 */
package top.evvivan.toapp

import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextLayoutResult
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Test helper: reads and clicks Compose content through its semantics, as accessibility would. */
object Semantics {
    /**
     * Depth-first: a view that is itself a Compose root is returned without looking inside it, and
     * a non-group view yields nothing.
     */
    fun roots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { roots(view.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Lists a node and then all its descendants in pre-order, so earlier nodes in the tree come
     * first.
     */
    private fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }

    private fun all(view: View) = roots(view).flatMap { nodes(it.semanticsOwner.rootSemanticsNode) }

    /** Every text shown in Compose content under [view]. */
    fun texts(view: View): List<String> =
        all(view).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** The first node under [view] that matches [match], waiting (up to 10 s) for it to be shown. */
    private fun await(view: View, match: (SemanticsNode) -> Boolean): SemanticsNode {
        // Polls until a match exists, then searches a fresh list, because the tree may have
        // changed; first returns the match earliest in pre-order.
        StandIn.await { all(view).any(match) }
        return all(view).first(match)
    }

    /** Clicks the clickable node that shows [text]. */
    fun click(view: View, text: String) {
        // A node matches only if it has a click action and one of its texts equals the given text
        // exactly.
        val node = await(view) { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
        }
        // The action is invoked directly, as accessibility would, and settle lets the
        // recomposition it causes run.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Replaces the text of the [index]th editable field, as typing would. */
    fun setText(view: View, index: Int, text: String) {
        // The index counts only nodes that accept text, in pre-order, at the moment of the call;
        // an index out of range throws.
        val node = all(view).filter { it.config.getOrNull(SemanticsActions.SetText) != null }[index]
        node.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        // A 100 ms settle lets the change reach state and recompose.
        settle(100)
    }

    /** Clicks the clickable node described by [description] (an image's content description). */
    fun clickDescribed(view: View, description: String) {
        // Matches a clickable node whose description list contains an entry equal to the argument.
        val node = await(view) { n ->
            n.config.getOrNull(SemanticsActions.OnClick) != null &&
                n.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(description)
        }
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Whether the text node showing [text] is cut short with an ellipsis. */
    fun ellipsized(view: View, text: String): Boolean {
        // No wait here: the node must already show the text, or first throws.
        val node = all(view).first { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        val layouts = mutableListOf<TextLayoutResult>()
        // The action fills the list with the node's text layout; single requires exactly one, and
        // only the first line is checked for an ellipsis.
        node.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        return layouts.single().isLineEllipsized(0)
    }

    /** Every content description shown in Compose content under [view]. */
    fun descriptions(view: View): List<String> =
        all(view).flatMap { it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }

    /**
     * Lets animations, posted work and coroutine delays run: the main looper's clock moves by frames,
     * and real time passes too, since a delay in a composition's coroutine waits on the real clock.
     */
    fun settle(millis: Long = 1000) {
        // The main looper advances in 16 ms frames, and each frame also sleeps 8 ms of real time;
        // for the default 1000 ms that is 62 frames, since the remainder is dropped, so 992 ms of
        // looper time and about 496 ms of real time.
        repeat((millis / 16).toInt()) {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
            Thread.sleep(8)
        }
    }
}
