/*
 * Caps how wide this LinearLayout measures itself by passing the incoming width spec through
 * MaxWidthHelper.clampWidth before normal measuring. The cap is resolved once, when the view is
 * constructed.
 */
package top.evvivan.toapp.ui.components.adaptive

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class MaxWidthLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val maxWidthPx = MaxWidthHelper.resolveMaxWidthPx(context, attrs)

    public override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Children are laid out against the clamped width. The height spec is not changed.
        super.onMeasure(
            MaxWidthHelper.clampWidth(widthMeasureSpec, maxWidthPx),
            heightMeasureSpec
        )
    }
}
