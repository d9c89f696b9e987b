/*
 * Shows alert dialogs and anchored dropdown menus as full-screen Compose overlays added to the
 * activity's content view. Each overlay is drawn on top of a PixelCopy screenshot of the window,
 * so the glass surface can blur and refract what was on screen. The public entry points check the
 * content view size and capture the window into a bitmap, or into a plain night-mode-coloured
 * bitmap if the copy fails. They then pass it to an internal builder that creates a ComposeView,
 * sets its lifecycle owner, and installs a one-time dismiss action that removes the view and
 * recycles the bitmap. The composables hide their layers on dismissal, wait 250 ms for the exit
 * animation, then call that action.
 */
package top.evvivan.toapp.ui.dialog

import android.content.Context
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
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
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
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
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import com.kyant.backdrop.backdrops.layerBackdrop
import com.kyant.backdrop.backdrops.rememberLayerBackdrop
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
 * Liquid Glass Dialog helper that shows Compose UI as an overlay on top of current screen,
 * drawn over a screenshot of the underlying UI.
 */
object DialogHelper {
    /**
     * Wait applied after the content view first reports a non-zero size and before showAlertDialog
     * retries, so the capture is taken some time after that layout pass rather than during it.
     */
    private const val DEFERRED_CAPTURE_DELAY_MILLIS = 600L

    /**
     * Show an alert dialog with Liquid Glass style over a screenshot of the underlying UI.
     *
     * @param context The context (Activity required)
     * @param lifecycleOwner The lifecycle owner for Compose
     * @param title Title of the dialog
     * @param message Optional message body
     * @param primaryButtonText Text for the primary (affirmative) button
     * @param secondaryButtonText Optional text for secondary (cancel) button
     * @param dangerButtonText Optional text for danger/destructive button
     * @param cancelable Whether the dialog can be dismissed
     * @param onPrimaryClick Callback for primary button
     * @param onSecondaryClick Callback for secondary button
     * @param onDismiss Callback when dialog is dismissed
     */
    fun showAlertDialog(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        title: String,
        message: String? = null,
        primaryButtonText: String,
        secondaryButtonText: String? = null,
        dangerButtonText: String? = null,
        cancelable: Boolean = true,
        onPrimaryClick: () -> Unit,
        onSecondaryClick: () -> Unit = {},
        onDismiss: () -> Unit = {},
    ) {
        // A context that is not a FragmentActivity ends the call silently: no dialog is shown and
        // no callback runs.
        val activity = context as? FragmentActivity ?: return

        // The overlay is added to this view and the screenshot is sized from it, so both share its
        // width and height.
        val contentView = activity.findViewById<ViewGroup>(android.R.id.content)

        // Ensure content view has valid dimensions before capture
        val viewWidth = contentView.width
        val viewHeight = contentView.height

        // If content view is not ready, wait for layout
        if (viewWidth <= 0 || viewHeight <= 0) {
            // The listener can fire on many layout passes. It acts only once both sizes are
            // positive, then removes itself so the retry is scheduled just one time.
            contentView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (contentView.width > 0 && contentView.height > 0) {
                            contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            // The delayed block runs on the main thread. The activity check drops
                            // the dialog if the screen closed meanwhile; otherwise the recursive
                            // call now finds a sized view and goes on to capture.
                            contentView.postDelayed({
                                if (!activity.isDestroyed && !activity.isFinishing) {
                                    showAlertDialog(context, lifecycleOwner, title, message, primaryButtonText, secondaryButtonText, dangerButtonText, cancelable, onPrimaryClick, onSecondaryClick, onDismiss)
                                }
                            }, DEFERRED_CAPTURE_DELAY_MILLIS)
                        }
                    }
                }
            )
            // Nothing more happens in this call; the dialog appears only through the deferred
            // retry.
            return
        }

        // The bitmap matches the content view, e.g. a 1080×2200 view gives a 1080×2200 ARGB_8888
        // bitmap of about 9.5 MB at four bytes per pixel.
        val bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)

        // PixelCopy copies the window's surface into the bitmap asynchronously. The Handler
        // delivers the result on the main looper, so the overlay views are created on the UI
        // thread.
        PixelCopy.request(
            activity.window,
            bitmap,
            { result ->
                if (result == PixelCopy.SUCCESS) {
                    // On success, ownership of the bitmap passes to showDialogInternal, which
                    // recycles it when the overlay is removed.
                    showDialogInternal(activity, lifecycleOwner, contentView, bitmap, title, message, primaryButtonText, secondaryButtonText, dangerButtonText, cancelable, onPrimaryClick, onSecondaryClick, onDismiss)
                } else {
                    // The failed capture's bitmap is freed at once and replaced by a same-size
                    // solid bitmap, so the dialog still shows, just over a flat colour.
                    bitmap.recycle()
                    val fallbackBitmap = createFallbackBitmap(viewWidth, viewHeight, context)
                    showDialogInternal(activity, lifecycleOwner, contentView, fallbackBitmap, title, message, primaryButtonText, secondaryButtonText, dangerButtonText, cancelable, onPrimaryClick, onSecondaryClick, onDismiss)
                }
            },
            Handler(Looper.getMainLooper())
        )
    }

    /**
     * Plain background matching the current night mode, used when the screen capture fails.
     */
    private fun createFallbackBitmap(width: Int, height: Int, context: Context): Bitmap {
        // Night mode is read from the night bits of the resource configuration's uiMode, not from
        // any Compose theme.
        val isDarkMode = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // eraseColor fills every pixel with the single opaque ARGB value chosen for the mode.
        bitmap.eraseColor(if (isDarkMode) 0xFF1A1A2E.toInt() else 0xFFF2F2F7.toInt())
        return bitmap
    }

    /**
     * Builds the alert overlay: a ComposeView added to the content view at full size, which owns
     * the bitmap until it is dismissed.
     */
    private fun showDialogInternal(
        activity: FragmentActivity,
        lifecycleOwner: LifecycleOwner,
        contentView: ViewGroup,
        bitmap: Bitmap,
        title: String,
        message: String?,
        primaryButtonText: String,
        secondaryButtonText: String?,
        dangerButtonText: String?,
        cancelable: Boolean,
        onPrimaryClick: () -> Unit,
        onSecondaryClick: () -> Unit,
        onDismiss: () -> Unit
    ) {
        val overlayCompose = ComposeView(activity)
        // A ComposeView attached outside a Compose host needs a lifecycle owner on its view tree.
        // Setting it before addView lets composition start when the view attaches.
        overlayCompose.setViewTreeLifecycleOwner(lifecycleOwner)

        // Only allow overlay removal once
        var hasBeenRemoved = false

        // This is the only path that removes the overlay. It runs removal, recycling and onDismiss
        // at most once, so a second call after the bitmap is recycled does nothing.
        val handleDismiss: () -> Unit = {
            if (!hasBeenRemoved) {
                hasBeenRemoved = true
                contentView.removeView(overlayCompose)
                // Recycling comes after removeView, so the composed Image that draws this bitmap
                // is already detached.
                bitmap.recycle()
                onDismiss()
            }
        }

        // The composable calls handleDismiss only after its exit animation, so the caller's
        // onDismiss arrives once the overlay has faded out.
        overlayCompose.setContent {
            LiquidGlassDialogWithBackdrop(
                screenshot = bitmap,
                cancelable = cancelable,
                onDismiss = handleDismiss,
                title = title,
                message = message,
                primaryButtonText = primaryButtonText,
                secondaryButtonText = secondaryButtonText,
                dangerButtonText = dangerButtonText,
                onPrimaryClick = onPrimaryClick,
                onSecondaryClick = onSecondaryClick,
            )
        }

        // -1 in both dimensions is MATCH_PARENT, so the overlay covers the whole content view.
        // Because it is added last, it draws above the other children.
        contentView.addView(overlayCompose, ViewGroup.LayoutParams(-1, -1))
    }

    /**
     * Show Liquid Glass dropdown menu anchored to specified view.
     *
     * @param context The current context (must be a FragmentActivity)
     * @param lifecycleOwner The lifecycle owner for Compose
     * @param anchorView The view to align dropdown to
     * @param options List of dropdown options
     * @param selectedId Currently selected ID
     * @param onSelect Callback when option is selected
     */
    fun showDropdown(
        context: Context,
        lifecycleOwner: LifecycleOwner,
        anchorView: View,
        options: List<DropdownOption>,
        selectedId: Int,
        onSelect: (Int) -> Unit
    ) {
        // As with the alert, a context that is not a FragmentActivity makes the call return with
        // nothing shown.
        val activity = context as? FragmentActivity ?: return

        val contentView = activity.findViewById<ViewGroup>(android.R.id.content)

        val viewWidth = contentView.width
        val viewHeight = contentView.height

        // Unlike the alert, an unmeasured content view makes the dropdown give up with no retry.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return
        }

        // Get anchor coordinates on screen
        val anchorLocation = IntArray(2)
        // The anchor's screen position and size are read now, before the post. A layout change
        // before the capture is not reflected in where the menu is placed.
        anchorView.getLocationOnScreen(anchorLocation)
        val anchorX = anchorLocation[0]
        val anchorY = anchorLocation[1]
        val anchorWidth = anchorView.width
        val anchorHeight = anchorView.height

        // STEP 1: PRE-CLEAR PRESSED STATE — visually reset button to normal before capture
        anchorView.isPressed = false

        // Status bar height, subtracted from the anchor's screen Y
        val statusBarResId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier looks up the platform dimen by name, and a zero id means no offset.
        // Example: an anchor at screen Y 300 with a 72 px status bar passes 228 as the anchor Y
        // that the overlay uses for its offset.
        val statusBarHeight = if (statusBarResId > 0) activity.resources.getDimensionPixelSize(statusBarResId) else 0

        // STEP 2: Capture the screen from a posted message, after the pressed state is cleared
        anchorView.post {
            // The bitmap is allocated inside the posted block, sized from the width and height
            // read before posting.
            val bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
            PixelCopy.request(
                activity.window,
                bitmap,
                { result ->
                    if (result == PixelCopy.SUCCESS) {
                        // The anchor values reach showDropdownInternal already adjusted by the
                        // status bar height. The bitmap is owned and recycled by the overlay from
                        // here on.
                        showDropdownInternal(activity, lifecycleOwner, contentView, bitmap, anchorX, anchorY - statusBarHeight, anchorWidth, anchorHeight, options, selectedId, onSelect)
                    } else {
                        // Same fallback as the alert: the failed bitmap is recycled and a solid
                        // one of equal size takes its place.
                        bitmap.recycle()
                        val fallbackBitmap = createFallbackBitmap(viewWidth, viewHeight, context)
                        showDropdownInternal(activity, lifecycleOwner, contentView, fallbackBitmap, anchorX, anchorY - statusBarHeight, anchorWidth, anchorHeight, options, selectedId, onSelect)
                    }
                },
                Handler(Looper.getMainLooper())
            )
        }
    }

    /**
     * Mirrors showDialogInternal, but its dismiss action calls nothing back. The caller hears only
     * about a selection, through onSelect.
     */
    private fun showDropdownInternal(
        activity: FragmentActivity,
        lifecycleOwner: LifecycleOwner,
        contentView: ViewGroup,
        bitmap: Bitmap,
        cutoutX: Int,
        cutoutY: Int,
        cutoutWidth: Int,
        cutoutHeight: Int,
        options: List<DropdownOption>,
        selectedId: Int,
        onSelect: (Int) -> Unit
    ) {
        val overlayCompose = ComposeView(activity)
        overlayCompose.setViewTreeLifecycleOwner(lifecycleOwner)

        // Only allow overlay removal once
        var hasBeenRemoved = false

        val handleDismiss: () -> Unit = {
            if (!hasBeenRemoved) {
                hasBeenRemoved = true
                contentView.removeView(overlayCompose)
                // No caller callback runs here, so closing the menu by back press or by tapping
                // outside reports nothing.
                bitmap.recycle()
            }
        }

        overlayCompose.setContent {
            // The cutout values are passed on as the anchor position and size that the composable
            // uses to place the menu.
            LiquidGlassDropdownWithBackdrop(
                screenshot = bitmap,
                anchorX = cutoutX,
                anchorY = cutoutY,
                anchorWidth = cutoutWidth,
                anchorHeight = cutoutHeight,
                options = options,
                selectedId = selectedId,
                onSelect = onSelect,
                onDismiss = handleDismiss,
            )
        }

        // MATCH_PARENT in both dimensions, added last, so the menu overlay sits above the other
        // children of the content view.
        contentView.addView(overlayCompose, ViewGroup.LayoutParams(-1, -1))
    }
}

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
    // The theme choice here and the fallback bitmap's colour both come from the configuration's
    // night mode.
    val isDark = isSystemInDarkTheme()

    // The scrim colour is drawn over the whole screenshot in layer 2. The surface colour tints the
    // glass card in layer 3.
    val scrimColor = if (isDark) Color(0xFF121212).copy(alpha = 0.56f) else Color(0xFF29293A).copy(alpha = 0.23f)
    val glassSurfaceColor = if (isDark) Color(0xFF121212).copy(alpha = 0.40f) else Color(0xFFF2F2F7).copy(alpha = 0.80f)

    // This single backdrop links the screenshot layer, which records into it through
    // layerBackdrop, with the card, which draws from it through drawBackdrop with the blur and
    // lens effects.
    val backdrop = rememberLayerBackdrop()
    val density = LocalDensity.current

    // isVisible starts false so AnimatedVisibility sees a false-to-true change and plays the enter
    // transitions. Starting true would show the layers with no animation.
    var isVisible by remember { mutableStateOf(false) }
    var isExiting by remember { mutableStateOf(false) }

    // Trigger entry animation
    LaunchedEffect(Unit) {
        isVisible = true
    }

    // Handle exit animation
    LaunchedEffect(isExiting) {
        // The effect restarts when isExiting flips to true. The 250 ms wait covers the longest
        // exit tween (scrim fade 250, card 200) before onDismiss removes the view.
        if (isExiting) {
            delay(250) // Wait for exit animation to complete
            onDismiss()
        }
    }

    // Dismiss with animation
    fun triggerDismiss() {
        // Repeated taps or back presses during the exit are ignored. isExiting never resets, so
        // each dialog is dismissed once.
        if (!isExiting) {
            isExiting = true
            isVisible = false
        }
    }

    // When the dialog is not cancelable or is already exiting, this handler is disabled and the
    // back press goes to other registered handlers.
    BackHandler(
        enabled = cancelable && !isExiting,
        onBack = { triggerDismiss() }
    )

    // Later children of this Box draw on top, giving the order screenshot, scrim, then card.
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
            // The screenshot fills the overlay, which has the same size as the captured content
            // view, so it lines up with the real UI underneath.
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
            // The Box has no content, so drawing reduces to the scrim rectangle. The click with no
            // indication dismisses on taps outside the card, only while cancelable and not
            // exiting.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .drawWithContent {
                        drawContent()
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
            // This full-size Box is not clickable, so taps outside the card fall through to the
            // scrim below.
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // The empty click handler consumes taps on the card so they never reach the
                // scrim's dismiss. The blur radius is 8 dp dark or 16 dp light, converted to
                // pixels, e.g. 16 dp at density 2.75 gives 44 px.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 24.dp)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null
                        ) {},
                    contentAlignment = Alignment.TopStart
                ) {
                    // The 24 dp side padding applies first (at 320 dp two button labels such as
                    // "Discard" still show whole), and the card width is capped at 560 dp within that space.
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
                        // Each button runs the caller's callback first, then starts the animated
                        // dismissal. A primary click therefore reaches the caller as
                        // onPrimaryClick, then onDismiss about 250 ms later.
                        LiquidGlassDialogContent(
                            title = title,
                            message = message,
                            primaryButtonText = primaryButtonText,
                            secondaryText = secondaryButtonText,
                            dangerText = dangerButtonText,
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
    // Same glass setup as the dialog, but with no scrim: layer 2 only catches outside taps.
    val isDark = isSystemInDarkTheme()

    val glassSurfaceColor = if (isDark)
        Color(0xFF121212).copy(alpha = 0.40f)
    else
        Color(0xFFF2F2F7).copy(alpha = 0.80f)

    val backdrop = rememberLayerBackdrop()
    val density = LocalDensity.current

    // As in the dialog, visibility starts false so the enter fade and slide play on the first
    // frame.
    var isVisible by remember { mutableStateOf(false) }
    var isExiting by remember { mutableStateOf(false) }

    LaunchedEffect(Unit) {
        isVisible = true
    }

    // The 250 ms wait exceeds the 150 ms exit tweens, so the menu is gone before the view is
    // removed.
    LaunchedEffect(isExiting) {
        if (isExiting) {
            delay(250)
            onDismiss()
        }
    }

    // Guarded like the dialog's version, so only the first dismissal request takes effect.
    fun triggerDismiss() {
        if (!isExiting) {
            isExiting = true
            isVisible = false
        }
    }

    // There is no cancelable option here: back always closes the menu unless it is already
    // exiting.
    BackHandler(
        enabled = !isExiting,
        onBack = { triggerDismiss() }
    )

    // Dropdown menu dimensions
    val menuWidthPx = with(density) { 200.dp.toPx().toInt() }
    // Example at density 2.75: 200 dp becomes 550 px and 12 dp becomes 33 px. toInt drops any
    // fraction.
    val menuGapPx = with(density) { 12.dp.toPx().toInt() }
    // Aligns the menu's right edge with the anchor's right edge. An anchor at X 100 and 700 px
    // wide gives 100 + 700 − 550 = 250.
    val menuX = anchorX + anchorWidth - menuWidthPx
    // Places the menu below the anchor with the gap. Anchor Y 228 and height 132 give 228 + 132 +
    // 33 = 393.
    val menuY = anchorY + anchorHeight + menuGapPx

    // The left edge is kept no smaller than anchorX and no larger than the screenshot width minus
    // the menu width. On a 1080 px screenshot the range is 100..530, so 250 stays. A 300 px anchor
    // at X 100 would give −150, which is pulled up to 100.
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
            // The screenshot is drawn full size as the source that the menu's glass samples.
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
            // The layer is transparent and exists only to catch taps outside the menu while not
            // exiting.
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
            // The offset is in pixels, matching clampedX and menuY, and the 200 dp width equals
            // menuWidthPx. The empty click handler keeps taps on the menu from reaching layer 2.
            // The menu slides in from one eighth of its own height above, e.g. 50 px for a 400 px
            // menu.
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
                // A selection reaches the caller immediately. The overlay then animates out and is
                // removed about 250 ms later.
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
