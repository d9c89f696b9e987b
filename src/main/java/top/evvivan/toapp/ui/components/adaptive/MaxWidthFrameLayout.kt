/*
 * Caps how wide this FrameLayout measures itself by passing the incoming width spec through
 * MaxWidthHelper.clampWidth before normal measuring. The cap is resolved once, when the view is
 * constructed.
 */
package top.evvivan.toapp.ui.components.adaptive

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class MaxWidthFrameLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private val maxWidthPx = MaxWidthHelper.resolveMaxWidthPx(context, attrs)

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The height spec is passed through unchanged.
        super.onMeasure(
            MaxWidthHelper.clampWidth(widthMeasureSpec, maxWidthPx),
            heightMeasureSpec
        )
    }
}
