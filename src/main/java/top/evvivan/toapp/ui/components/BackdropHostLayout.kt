package top.evvivan.toapp.ui.components

import android.content.Context
import android.graphics.Canvas
import android.graphics.RenderNode
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

import com.kyant.backdrop.backdrops.ViewBackdrop

class BackdropHostLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * RenderNode needs API 29 (Q). On older devices this stays null, so nothing is recorded and
     * getViewBackdrop returns null.
     */
    private val renderNode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        RenderNode("ToAppBackdropHost")
    } else {
        null
    }

    var isBackdropRecordingEnabled: Boolean = true
        set(value) {
            val changed = field != value
            field = value
            // Only turning recording back on while attached forces a redraw, so the next
            // dispatchDraw records fresh content instead of leaving a stale frame.
            if (changed && value && isAttachedToWindow) invalidate()
        }

    // Cached ViewBackdrop, created once on first access.
    private var cachedViewBackdrop: ViewBackdrop? = null

    // Callback invoked after each new frame is recorded into renderNode.
    var onContentRecorded: (() -> Unit)? = null

    // Compose-observable version counter: incremented every time we record a new content frame.
    var contentVersion by mutableLongStateOf(0L)
        private set

    // Reused for every window location lookup — avoids allocating a new IntArray each time.
    private val tmpLocation = IntArray(2)

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        renderNode?.setPosition(0, 0, w, h)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Children are drawn twice per frame: once to the screen here, and once more into the
        // render node below.
        super.dispatchDraw(canvas)
        val node = renderNode ?: return
        // Skip content recording while it is disabled.
        if (!isBackdropRecordingEnabled) return
        // A zero-sized node has nothing to record, so the version is left unchanged.
        if (width <= 0 || height <= 0) return

        node.setPosition(0, 0, width, height)
        val recordingCanvas = node.beginRecording()
        try {
            super.dispatchDraw(recordingCanvas)
        } finally {
            node.endRecording()
        }
        // Bump version so that readers of contentVersion see the newly recorded content.
        contentVersion++
        onContentRecorded?.invoke()
    }

    fun getViewBackdrop(): ViewBackdrop? {
        if (cachedViewBackdrop == null && renderNode != null) {
            cachedViewBackdrop = ViewBackdrop(
                { renderNode },
                {
                    // The location is read each time the lambda runs, so the offset follows the
                    // view's current window position.
                    val loc = tmpLocation
                    getLocationInWindow(loc)
                    Offset(loc[0].toFloat(), loc[1].toFloat())
                },
                // Version of the recorded content, bumped on every recorded frame.
                { contentVersion },
            )
        }
        return cachedViewBackdrop
    }
}
