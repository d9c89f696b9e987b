package top.evvivan.toapp.ui.dialog

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.colorControls
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.highlight.Highlight
import kotlinx.coroutines.delay
import top.evvivan.toapp.ui.components.DropdownOption
import top.evvivan.toapp.ui.components.LiquidGlassDialogContent
import top.evvivan.toapp.ui.components.LiquidGlassDropdownContent

/**
 * Liquid glass dialog with backdrop blur and transitions.
 */
@Composable
fun LiquidGlassDialogWithBackdrop(
    screenshot: Bitmap,
    cancelable: Boolean,
    onDismiss: () -> Unit,
    title: String,
    message: String?,
    primaryButtonText: String,
    secondaryButtonText: String?,
    dangerButtonText: String? = null,
    onPrimaryClick: () -> Unit,
    onSecondaryClick: () -> Unit
) {
    val isDark = isSystemInDarkTheme()

    val scrimColor = if (isDark) Color(0xFF121212).copy(alpha = 0.56f) else Color(0xFF29293A).copy(alpha = 0.23f)
    val glassSurfaceColor = if (isDark) Color(0xFF121212).copy(alpha = 0.40f) else Color(0xFFF2F2F7).copy(alpha = 0.80f)

    val backdrop = rememberLayerBackdrop()
    val density = LocalDensity.current

    // Starts false so the first composition shows nothing and the LaunchedEffect below flips it to
    // true. That flip is what makes AnimatedVisibility play the enter transition; starting true
    // would skip it.
    var isVisible by remember { mutableStateOf(false) }
    var isExiting by remember { mutableStateOf(false) }

    // Trigger entry animation
    LaunchedEffect(Unit) {
        isVisible = true
    }

    // Handle exit animation
    LaunchedEffect(isExiting) {
        // Nothing here sets isExiting back to false, so this branch runs onDismiss at most once.
        if (isExiting) {
            // Holds back onDismiss until the exit tweens can finish. The longest exit here is the
            // 250 ms scrim fade, so this wait must not be shorter than any exit duration.
            delay(250) // Wait for exit animation to complete
            onDismiss()
        }
    }

    // Dismiss with animation
    fun triggerDismiss() {
        // The guard means repeated taps or back presses during the exit do not start the exit
        // again.
        if (!isExiting) {
            isExiting = true
            isVisible = false
        }
    }

    // This handler is off for non-cancelable dialogs and during the exit, and while disabled it
    // does not consume back presses.
    BackHandler(
        enabled = cancelable && !isExiting,
        onBack = { triggerDismiss() }
    )

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Layer 1: Screenshot as backdrop source
        Box(
            modifier = Modifier
                .fillMaxSize()
                .layerBackdrop(backdrop)
        ) {
            // The backdrop samples this static screenshot, not live content, so the glass shows
            // the screen as it was when the bitmap was taken.
            Image(
                bitmap = screenshot.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize()
            )
        }

        // Layer 2: Dim background
        AnimatedVisibility(
            visible = isVisible,
            enter = fadeIn(animationSpec = tween(250)),
            exit = fadeOut(animationSpec = tween(250))
        ) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawWithContent {
                        drawContent()
                        // The scrim is drawn over the node's own content. Tapping it dismisses
                        // only when cancelable is true.
                        drawRect(scrimColor)
                    }
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = cancelable && !isExiting,
                        onClick = { triggerDismiss() }
                    )
            )
        }

        // Layer 3: Glass Effect Center Piece with its own transitions
        AnimatedVisibility(
            visible = isVisible,
            enter = fadeIn(
                animationSpec = tween(durationMillis = 300)
            ) + scaleIn(
                initialScale = 0.92f,
                animationSpec = tween(durationMillis = 300)
            ),
            exit = fadeOut(
                animationSpec = tween(durationMillis = 200)
            ) + scaleOut(
                targetScale = 0.92f,
                animationSpec = tween(durationMillis = 200)
            )
        ) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The empty click handler consumes taps on the card, so they never reach the scrim
                // underneath and dismiss the dialog.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 40.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {},
                    contentAlignment = Alignment.TopStart
                ) {
                    // The 40 dp side padding applies first, and the card width is capped at 560 dp
                    // within that space.
                    Column(
                        modifier = Modifier
                            .drawBackdrop(
                                backdrop = backdrop,
                                shape = { RoundedCornerShape(48.dp) },
                                effects = {
                                    val blurRadius = if (isDark) 8f else 16f
                                    colorControls(brightness = if (isDark) 0f else 0.2f, saturation = 1.5f)
                                    blur(radius = with(density) { blurRadius.dp.toPx() })
                                    lens(
                                        refractionHeight = with(density) { 24.dp.toPx() },
                                        refractionAmount = with(density) { 48.dp.toPx() },
                                        depthEffect = true
                                    )
                                },
                                highlight = { Highlight.Plain },
                                onDrawSurface = {
                                    drawRect(glassSurfaceColor)
                                }
                            )
                            .widthIn(max = 560.dp)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Each button runs the caller's action first and then starts the animated
                        // exit; onDismiss follows 250 ms later.
                        LiquidGlassDialogContent(
                            title = title,
                            message = message,
                            primaryButtonText = primaryButtonText,
                            secondaryButtonText = secondaryButtonText,
                            dangerButtonText = dangerButtonText,
                            onPrimaryClick = {
                                onPrimaryClick()
                                triggerDismiss()
                            },
                            onSecondaryClick = {
                                onSecondaryClick()
                                triggerDismiss()
                            }
                        )
                    }
                }
            }
        }
    }
}

// ==========================================
// Liquid Glass DropdownMenu with backdrop blur
// ==========================================

@Composable
fun LiquidGlassDropdownWithBackdrop(
    screenshot: Bitmap,
    anchorX: Int,
    anchorY: Int,
    anchorWidth: Int,
    anchorHeight: Int,
    options: List<DropdownOption>,
    selectedId: Int,
    onSelect: (Int) -> Unit,
    onDismiss: () -> Unit
) {
    val isDark = isSystemInDarkTheme()

    val glassSurfaceColor = if (isDark)
        Color(0xFF121212).copy(alpha = 0.40f)
    else
        Color(0xFFF2F2F7).copy(alpha = 0.80f)

    val backdrop = rememberLayerBackdrop()
    val density = LocalDensity.current

    var isVisible by remember { mutableStateOf(false) }
    var isExiting by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        isVisible = true
    }

    LaunchedEffect(isExiting) {
        if (isExiting) {
            // Covers the 150 ms dropdown exit with margin, so onDismiss comes only after the menu
            // has faded and slid out.
            delay(250)
            onDismiss()
        }
    }

    fun triggerDismiss() {
        if (!isExiting) {
            isExiting = true
            isVisible = false
        }
    }

    // The dropdown can always be dismissed with back, except while it is already exiting.
    BackHandler(
        enabled = !isExiting,
        onBack = { triggerDismiss() }
    )

    // Dropdown menu dimensions
    val menuWidthPx = with(density) { 200.dp.toPx().toInt() }
    val menuGapPx = with(density) { 12.dp.toPx().toInt() }
    // Lines up the menu's right edge with the anchor's right edge. All of these values are pixels,
    // in the same units as the screenshot width.
    val menuX = anchorX + anchorWidth - menuWidthPx
    // Places the menu 12 dp below the anchor's bottom edge. At density 2, anchorY 100 and
    // anchorHeight 80 give 100 + 80 + 24 = 204.
    val menuY = anchorY + anchorHeight + menuGapPx

    // Keeps the menu's left edge between anchorX and the point where its right edge meets the
    // screenshot width. coerceIn needs anchorX ≤ screenshot.width − menuWidthPx. At density 2 the
    // menu is 400 px wide; with anchorX 600, anchorWidth 100 and a 1080 px screenshot, menuX is
    // 300, the range is 600..680, and clampedX becomes 600.
    val clampedX = menuX.coerceIn(anchorX, screenshot.width - menuWidthPx)

    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.TopStart
    ) {
        // Layer 1: Screenshot as backdrop source
        Box(
            modifier = Modifier
                .fillMaxSize()
                .layerBackdrop(backdrop)
        ) {
            Image(
                bitmap = screenshot.asImageBitmap(),
                contentDescription = null,
                modifier = Modifier.fillMaxSize()
            )
        }

        // Layer 2: Click-to-dismiss overlay
        AnimatedVisibility(
            visible = isVisible,
            enter = fadeIn(animationSpec = tween(200)),
            exit = fadeOut(animationSpec = tween(150))
        ) {
            // This overlay has no fill; it only catches taps outside the menu and dismisses.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        enabled = !isExiting,
                        onClick = { triggerDismiss() }
                    )
            )
        }

        // Layer 3: Liquid Glass Dropdown Menu
        AnimatedVisibility(
            visible = isVisible,
            enter = fadeIn(animationSpec = tween(200)) +
                    slideInVertically(animationSpec = tween(200)) { -it / 8 },
            exit = fadeOut(animationSpec = tween(150)) +
                    slideOutVertically(animationSpec = tween(150)) { -it / 8 }
        ) {
            // The empty click handler stops taps on the menu from reaching the dismiss overlay
            // below.
            Box(
                modifier = Modifier
                    .offset { IntOffset(clampedX, menuY) }
                    .width(200.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null
                    ) {}
                    .drawBackdrop(
                        backdrop = backdrop,
                        shape = { RoundedCornerShape(28.dp) },
                        effects = {
                            val blurRadius = if (isDark) 8f else 16f
                            colorControls(brightness = if (isDark) 0f else 0.2f, saturation = 1.5f)
                            blur(radius = with(density) { blurRadius.dp.toPx() })
                            lens(
                                refractionHeight = with(density) { 24.dp.toPx() },
                                refractionAmount = with(density) { 48.dp.toPx() },
                                depthEffect = true
                            )
                        },
                        highlight = { Highlight.Plain },
                        onDrawSurface = {
                            drawRect(glassSurfaceColor)
                        }
                    ),
                contentAlignment = Alignment.TopStart
            ) {
                // The selection is reported before the exit starts, so onSelect always runs ahead
                // of onDismiss.
                LiquidGlassDropdownContent(
                    options = options,
                    selectedId = selectedId,
                    onSelect = {
                        onSelect(it)
                        triggerDismiss()
                    }
                )
            }
        }
    }
}
