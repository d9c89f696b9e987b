/*
 * Draws a glass tab bar with a sliding indicator and reports taps as tab indices. The caller owns
 * the selection: the bar reads it through selectedTabIndex, animates the indicator toward it and
 * reports taps through onTabSelected. The indicator therefore moves only after the caller changes
 * what selectedTabIndex returns. Tabs are laid out by LiquidBottomTab inside the bar's Row, each
 * with weight 1. The indicator's width of maxWidth / tabsCount lines up with them only when
 * tabsCount equals the number of tabs passed in content.
 */
package top.evvivan.toapp.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.colorControls
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.highlight.Highlight

/**
 * Liquid glass bottom bar: [tabsCount] equal tabs over [backdrop], with a glass indicator under the
 * selected one. A tap anywhere on a tab's share of the bar reports that tab's index to [onTabSelected].
 * [contentKey] is read while drawing, so the glass redraws when the backdrop's content changes.
 */
@Composable
fun LiquidBottomTabs(
    selectedTabIndex: () -> Int,
    onTabSelected: (Int) -> Unit,
    backdrop: Backdrop,
    tabsCount: Int,
    modifier: Modifier = Modifier,
    contentKey: () -> Any? = { null },
    content: @Composable RowScope.() -> Unit
) {
    val isDark = isSystemInDarkTheme()
    val density = LocalDensity.current
    // The surface tint drawn over the blurred backdrop has one value for dark theme and one for
    // light, as does the indicator fill below.
    val surfaceColor = if (isDark) Color(0xFF121212).copy(alpha = 0.40f) else Color(0xFFF2F2F7).copy(alpha = 0.70f)
    val indicatorColor = if (isDark) Color.White.copy(alpha = 0.14f) else Color.Black.copy(alpha = 0.08f)
    // Animates toward the selected index over 250 ms. Mid-slide the value is fractional: on the
    // way from tab 0 to tab 2 it passes 1.0, which places the indicator over tab 1.
    val indicatorPosition by animateFloatAsState(selectedTabIndex().toFloat(), tween(250), label = "tabIndicator")

    // BoxWithConstraints supplies maxWidth for sizing the indicator; the bar's height is fixed at
    // 64dp. Blur and lens sizes are given in dp and converted to pixels with the current density.
    BoxWithConstraints(
        modifier = modifier
            .fillMaxWidth()
            .height(64.dp)
            .drawBackdrop(
                backdrop = backdrop,
                shape = { Capsule },
                effects = {
                    contentKey()
                    colorControls(brightness = if (isDark) 0f else 0.2f, saturation = 1.5f)
                    blur(radius = with(density) { (if (isDark) 8f else 16f).dp.toPx() })
                    lens(
                        refractionHeight = with(density) { 16.dp.toPx() },
                        refractionAmount = with(density) { 32.dp.toPx() }
                    )
                },
                highlight = { Highlight.Plain },
                onDrawSurface = { drawRect(surfaceColor) }
            )
            .pointerInput(tabsCount) {
                // Watched before the tabs see the tap, so a tab's own click handler does not hide it.
                awaitEachGesture {
                    // requireUnconsumed = false accepts a down even if something already consumed
                    // it. Nothing here consumes either, so one tap fires both handlers:
                    // onTabSelected in the Initial pass, then the tab's own onClick.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    // Null when the gesture is cancelled, and then no tab is reported.
                    val up = waitForUpOrCancellation(PointerEventPass.Initial) ?: return@awaitEachGesture
                    // Works out the tab from the release point. For example, a 300 px bar with 3
                    // tabs gives 100 px per tab, and an up at x = 250 gives 2.5, truncated to tab
                    // 2.
                    val index = (up.position.x / (size.width.toFloat() / tabsCount)).toInt()
                    // Clamps releases outside the bar: x = 320 gives 3, which becomes 2, and x =
                    // -150 gives -1, which becomes 0. tabsCount must be at least 1, since coerceIn
                    // throws when its maximum is below its minimum.
                    onTabSelected(index.coerceIn(0, tabsCount - 1))
                }
            }
    ) {
        // One tab's share of the width, in Dp; it matches the share each LiquidBottomTab gets from
        // weight(1f).
        val tabWidth = maxWidth / tabsCount
        // Drawn before the Row, so the indicator sits under the tab content. It is offset by one
        // tab width per unit of the animated position, then inset 6dp and clipped to Capsule.
        Box(
            modifier = Modifier
                .offset(x = tabWidth * indicatorPosition)
                .width(tabWidth)
                .fillMaxHeight()
                .padding(6.dp)
                .clip(Capsule)
                .background(indicatorColor)
        )
        // The tabs fill the whole bar and are centred vertically.
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, content = content)
    }
}

/**
 * One tab of [LiquidBottomTabs]: an equal share of the bar, centring its content.
 */
@Composable
fun RowScope.LiquidBottomTab(
    onClick: () -> Unit,
    content: @Composable BoxScope.() -> Unit
) {
    // indication = null removes the press ripple, so the sliding indicator is the only visual
    // feedback. The interaction source is remembered so it stays the same across recompositions.
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center,
        content = content
    )
}
