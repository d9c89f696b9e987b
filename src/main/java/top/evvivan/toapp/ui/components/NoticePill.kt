/*
 * Shows a small notice pill whose visibility depends on two inputs: the caller's visible flag and
 * the unread count that NoticeCenter publishes as state. The pill therefore appears or hides by
 * itself when that count changes. It fades and slides in from above and sits centred below the
 * status bar. It either draws the shared backdrop with blur and colour effects or falls back to a
 * plain capsule fill. A tap only calls onOpenNotice; the pill itself never changes the count.
 */
package top.evvivan.toapp.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.colorControls
import com.kyant.backdrop.highlight.Highlight
import top.evvivan.toapp.R
import top.evvivan.toapp.notice.NoticeCenter

/**
 * Glass pill at the top of the main screen, shown while NoticeCenter has unread notices and [visible]
 * (the tabs are showing, no page pushed over them); a tap opens the notice page. Without a [backdrop]
 * the pill gets a plain translucent fill.
 */
@Composable
fun NoticePill(
    backdrop: Backdrop?,
    visible: Boolean,
    contentKey: () -> Any? = { null },
    onOpenNotice: () -> Unit
) {
    // Collected as Compose state, so a change in the count recomposes the pill and re-evaluates
    // whether it shows.
    val unread by NoticeCenter.unreadCountState.collectAsState()
    val isDark = isSystemInDarkTheme()
    val density = LocalDensity.current
    // One tint per theme; in light theme this fill is more opaque than the tab bar's.
    val surfaceColor = if (isDark) Color(0xFF121212).copy(alpha = 0.40f) else Color(0xFFF2F2F7).copy(alpha = 0.80f)
    val textColor = if (isDark) Color.White else Color.Black

    // The outer Box is always laid out, so even with the pill hidden it still takes the status bar
    // inset plus 8dp of height.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(WindowInsets.statusBars)
            .padding(top = 8.dp),
        contentAlignment = Alignment.TopCenter
    ) {
        // Shown only when both conditions hold. slideInVertically { -it } starts the pill one full
        // height above its place, and the exit slides it back up.
        AnimatedVisibility(
            visible = visible && unread > 0,
            enter = fadeIn() + slideInVertically { -it },
            exit = fadeOut() + slideOutVertically { -it }
        ) {
            // The glass comes first in the modifier chain, so the capsule covers the padded area
            // and the whole pill is the tap target.
            val glass = if (backdrop != null) {
                Modifier.drawBackdrop(
                    backdrop = backdrop,
                    shape = { Capsule },
                    effects = {
                        contentKey()
                        colorControls(brightness = if (isDark) 0f else 0.2f, saturation = 1.5f)
                        blur(radius = with(density) { 12.dp.toPx() })
                    },
                    highlight = { Highlight.Plain },
                    onDrawSurface = { drawRect(surfaceColor) }
                )
            } else {
                // Fallback without a backdrop: the same surface colour clipped to Capsule, with no
                // blur.
                Modifier.clip(Capsule).background(surfaceColor)
            }
            Row(
                modifier = glass
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onOpenNotice
                    )
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An 8dp dot coloured from the notice_dot resource.
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .clip(Capsule)
                        .background(colorResource(R.color.notice_dot))
                )
                // Fixed text from resources; the unread number itself is never shown.
                BasicText(
                    text = stringResource(R.string.announcement_has_unread),
                    style = TextStyle(color = textColor, fontSize = 14.sp)
                )
            }
        }
    }
}
