/*
 * Stand-in for the backdrop library's ViewBackdrop, which the served io.github.kyant0:backdrop 1.0.0 lacks.
 * It implements the library's Backdrop by drawing a View's recorded RenderNode (BackdropHostLayout's
 * content) shifted from the host's window offset to the drawing node's window position.
 */
package com.kyant.backdrop.backdrops

import android.graphics.RenderNode
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Density
import com.kyant.backdrop.Backdrop

class ViewBackdrop(
    private val renderNode: () -> RenderNode,
    private val windowOffset: () -> Offset,
    private val contentVersion: () -> Long,
) : Backdrop {

    override val isCoordinatesDependent: Boolean = true

    override fun DrawScope.drawBackdrop(
        density: Density,
        coordinates: LayoutCoordinates?,
        layerBlock: (GraphicsLayerScope.() -> Unit)?
    ) {
        // Reading the version subscribes the drawing node to newly recorded frames.
        contentVersion()
        val node = renderNode()
        val position = coordinates?.positionInWindow() ?: Offset.Zero
        val shift = windowOffset() - position
        translate(shift.x, shift.y) {
            drawIntoCanvas { canvas ->
                val native = canvas.nativeCanvas
                if (native.isHardwareAccelerated) native.drawRenderNode(node)
            }
        }
    }
}
