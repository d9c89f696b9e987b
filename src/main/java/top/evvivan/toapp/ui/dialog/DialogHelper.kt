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
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.setViewTreeLifecycleOwner
import top.evvivan.toapp.ui.components.DropdownOption

/**
 * Liquid Glass Dialog helper that shows Compose UI as an overlay on top of current screen,
 * drawn over a screenshot of the underlying UI.
 */
object DialogHelper {
    /**
     * Delay after the first non-empty layout before the alert dialog's capture is retried.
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
        // Returns without showing anything when the context is not a FragmentActivity.
        val activity = context as? FragmentActivity ?: return

        val contentView = activity.findViewById<ViewGroup>(android.R.id.content)

        // Ensure content view has valid dimensions before capture
        val viewWidth = contentView.width
        val viewHeight = contentView.height

        // If content view is not ready, wait for layout
        if (viewWidth <= 0 || viewHeight <= 0) {
            contentView.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (contentView.width > 0 && contentView.height > 0) {
                            // The listener removes itself on the first non-empty layout so later
                            // layout passes don't schedule another dialog.
                            contentView.viewTreeObserver.removeOnGlobalLayoutListener(this)
                            // Waits a further DEFERRED_CAPTURE_DELAY_MILLIS after the first
                            // non-empty layout, then re-enters this method. By then the size is
                            // non-zero, so it captures instead of waiting again. The dialog is
                            // skipped if the activity was destroyed or is finishing during the
                            // wait.
                            contentView.postDelayed({
                                if (!activity.isDestroyed && !activity.isFinishing) {
                                    showAlertDialog(context, lifecycleOwner, title, message, primaryButtonText, secondaryButtonText, dangerButtonText, cancelable, onPrimaryClick, onSecondaryClick, onDismiss)
                                }
                            }, DEFERRED_CAPTURE_DELAY_MILLIS)
                        }
                    }
                }
            )
            return
        }

        val bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)

        // The callback runs on the main looper because both outcomes add views to the content
        // view.
        PixelCopy.request(
            activity.window,
            bitmap,
            { result ->
                if (result == PixelCopy.SUCCESS) {
                    showDialogInternal(activity, lifecycleOwner, contentView, bitmap, title, message, primaryButtonText, secondaryButtonText, dangerButtonText, cancelable, onPrimaryClick, onSecondaryClick, onDismiss)
                } else {
                    // The failed capture's bitmap is freed before a plain fallback of the same
                    // size replaces it. The dialog is still shown.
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
        val isDarkMode = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        // Opaque fill chosen by night mode so the dialog still has a backdrop without a
        // screenshot.
        bitmap.eraseColor(if (isDarkMode) 0xFF1A1A2E.toInt() else 0xFFF2F2F7.toInt())
        return bitmap
    }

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
        // Compose content in this overlay follows the lifecycle passed in by the caller.
        overlayCompose.setViewTreeLifecycleOwner(lifecycleOwner)

        // Only allow overlay removal once
        var hasBeenRemoved = false

        // Removing the view, recycling the bitmap and calling onDismiss happen at most once,
        // however many times the dialog reports dismissal. The overlay is removed before its
        // backdrop bitmap is recycled.
        val handleDismiss: () -> Unit = {
            if (!hasBeenRemoved) {
                hasBeenRemoved = true
                contentView.removeView(overlayCompose)
                bitmap.recycle()
                onDismiss()
            }
        }

        overlayCompose.setContent {
            LiquidGlassDialogWithBackdrop(
                backdrop = bitmap,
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

        // -1 is MATCH_PARENT, so the overlay covers the whole content view on top of the existing
        // children.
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
        val activity = context as? FragmentActivity ?: return

        val contentView = activity.findViewById<ViewGroup>(android.R.id.content)

        val viewWidth = contentView.width
        val viewHeight = contentView.height

        // Unlike the alert dialog, the dropdown does not wait for layout. With no size yet it
        // shows nothing and never calls onSelect.
        if (viewWidth <= 0 || viewHeight <= 0) {
            return
        }

        // Get anchor coordinates on screen
        val anchorLocation = IntArray(2)
        // Screen position is read now, before the posted capture, and is passed on unchanged.
        anchorView.getLocationOnScreen(anchorLocation)
        val anchorX = anchorLocation[0]
        val anchorY = anchorLocation[1]
        val anchorWidth = anchorView.width
        val anchorHeight = anchorView.height

        // STEP 1: PRE-CLEAR PRESSED STATE — visually reset button to normal before capture
        anchorView.isPressed = false

        // Status bar height, subtracted from the anchor's screen Y
        val statusBarResId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        // Falls back to 0 when the platform dimension is not found, leaving the anchor's screen Y
        // unchanged.
        val statusBarHeight = if (statusBarResId > 0) activity.resources.getDimensionPixelSize(statusBarResId) else 0

        // STEP 2: Capture the screen from a posted message, after the pressed state is cleared
        anchorView.post {
            // Created inside the posted block so the capture runs on a later message than the
            // pressed-state reset above.
            val bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888)
            PixelCopy.request(
                activity.window,
                bitmap,
                { result ->
                    if (result == PixelCopy.SUCCESS) {
                        // Screen Y becomes an offset below the status bar. For example, an anchor
                        // at screen Y 300 with a 72 px status bar gives a cutout Y of 228.
                        showDropdownInternal(activity, lifecycleOwner, contentView, bitmap, anchorX, anchorY - statusBarHeight, anchorWidth, anchorHeight, options, selectedId, onSelect)
                    } else {
                        bitmap.recycle()
                        val fallbackBitmap = createFallbackBitmap(viewWidth, viewHeight, context)
                        showDropdownInternal(activity, lifecycleOwner, contentView, fallbackBitmap, anchorX, anchorY - statusBarHeight, anchorWidth, anchorHeight, options, selectedId, onSelect)
                    }
                },
                Handler(Looper.getMainLooper())
            )
        }
    }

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

        // Unlike the alert dialog, dismissal calls no caller callback. It only removes the overlay
        // and recycles the backdrop.
        val handleDismiss: () -> Unit = {
            if (!hasBeenRemoved) {
                hasBeenRemoved = true
                contentView.removeView(overlayCompose)
                bitmap.recycle()
            }
        }

        overlayCompose.setContent {
            LiquidGlassDropdownWithBackdrop(
                backdrop = bitmap,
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

        contentView.addView(overlayCompose, ViewGroup.LayoutParams(-1, -1))
    }
}
