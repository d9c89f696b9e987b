/*
 * Works out a maximum width in pixels for a view and shrinks an exact incoming width spec to that
 * maximum when it is larger.
 */
package top.evvivan.toapp.ui.components.adaptive

import android.content.Context
import android.util.AttributeSet
import android.view.View
import top.evvivan.toapp.R

object MaxWidthHelper {

    fun resolveMaxWidthPx(context: Context, attrs: AttributeSet?): Int {
        // Views created without XML attributes fall back to the shared adaptive_content_max_width
        // dimension.
        if (attrs == null) {
            return context.resources.getDimensionPixelSize(R.dimen.adaptive_content_max_width)
        }

        val ta = context.obtainStyledAttributes(attrs, R.styleable.MaxWidth)
        try {
            return if (ta.hasValue(R.styleable.MaxWidth_adaptiveMaxWidth)) {
                // An explicit attribute wins even when it is zero, and clampWidth treats zero as
                // no limit.
                ta.getDimensionPixelSize(R.styleable.MaxWidth_adaptiveMaxWidth, 0)
            } else {
                context.resources.getDimensionPixelSize(R.dimen.adaptive_content_max_width)
            }
        } finally {
            ta.recycle()
        }
    }

    fun clampWidth(widthMeasureSpec: Int, maxWidthPx: Int): Int {
        if (maxWidthPx <= 0) return widthMeasureSpec

        val mode = View.MeasureSpec.getMode(widthMeasureSpec)
        val size = View.MeasureSpec.getSize(widthMeasureSpec)

        // Only EXACTLY specs are reduced. For example, EXACTLY 1200 with a maximum of 840 becomes
        // EXACTLY 840, while AT_MOST and UNSPECIFIED specs pass through unchanged.
        return if (mode == View.MeasureSpec.EXACTLY && size > maxWidthPx) {
            View.MeasureSpec.makeMeasureSpec(maxWidthPx, View.MeasureSpec.EXACTLY)
        } else {
            widthMeasureSpec
        }
    }
}
