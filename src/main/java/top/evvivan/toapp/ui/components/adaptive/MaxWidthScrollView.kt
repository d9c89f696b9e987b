/*
 * Caps how wide this ScrollView measures itself by passing the incoming width spec through
 * MaxWidthHelper.clampWidth before normal measuring. The cap is resolved once, when the view is
 * constructed.
 */
package top.evvivan.toapp.ui.components.adaptive

import android.content.Context
import android.util.AttributeSet
import android.widget.ScrollView

class MaxWidthScrollView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : ScrollView(context, attrs) {

    private val maxWidthPx = MaxWidthHelper.resolveMaxWidthPx(context, attrs)

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Only the width is clamped; the height spec goes to ScrollView measuring unchanged.
        super.onMeasure(
            MaxWidthHelper.clampWidth(widthMeasureSpec, maxWidthPx),
            heightMeasureSpec
        )
    }
}
