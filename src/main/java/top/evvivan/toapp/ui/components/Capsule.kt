/*
 * Draws a stadium shape whose short ends are full semicircles at any size. It subclasses
 * CornerBasedShape with nominal 1000.dp corners, but createOutline ignores the resolved corner
 * values and derives a single radius from the size.
 */
package top.evvivan.toapp.ui.components

import androidx.compose.foundation.shape.CornerBasedShape
import androidx.compose.foundation.shape.CornerSize
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import kotlin.math.min

object Capsule : CornerBasedShape(
    topStart = CornerSize(1000.dp),
    topEnd = CornerSize(1000.dp),
    bottomEnd = CornerSize(1000.dp),
    bottomStart = CornerSize(1000.dp),
) {
    /**
     * Returns the same object, so any corner sizes passed to copy are discarded.
     */
    override fun copy(
        topStart: CornerSize,
        topEnd: CornerSize,
        bottomEnd: CornerSize,
        bottomStart: CornerSize,
    ): CornerBasedShape = Capsule

    override fun createOutline(
        size: Size,
        topStart: Float,
        topEnd: Float,
        bottomEnd: Float,
        bottomStart: Float,
        layoutDirection: LayoutDirection,
    ): Outline {
        // The radius is half the shorter side: a 200×60 size gives radius 30, and a square becomes
        // a circle.
        val r = CornerRadius(min(size.width, size.height) / 2)
        return Outline.Rounded(
            RoundRect(
                rect = Rect(offset = Offset.Zero, size = size),
                topLeft = r,
                topRight = r,
                bottomRight = r,
                bottomLeft = r,
            )
        )
    }
}
