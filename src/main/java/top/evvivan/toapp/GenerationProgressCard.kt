/*
 * Draws the card shown over the settings screen while an APK is built: a fixed-size rounded
 * surface with a platform spinner above the current status line. The class only holds the colours
 * and the status state, and calling an instance emits the UI. The screen does this as
 * GenerationProgressCard(card, textPrimary, generationStatus)() whenever its generating flag is
 * true. Because the status is read from a MutableState inside the call, anything that writes
 * generationStatus updates the text without building a new card.
 */
package top.evvivan.toapp

import android.widget.ProgressBar
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Fixed 200dp rounded card with a spinner above the live status text.
 */
internal class GenerationProgressCard(
    private val cardColor: Color,
    private val primaryText: Color,
    private val generationStatus: MutableState<String>,
) {
    /**
     * The size is fixed at 200dp, so a long status wraps inside the card and is clipped by its
     * rounded shape rather than making the card larger.
     */
    @Composable
    operator fun invoke() {
        // Padding comes after clip and background, so the 24dp inset sits inside the coloured
        // shape.
        Box(
            modifier = Modifier
                .size(200.dp)
                .clip(RoundedCornerShape(48.dp))
                .background(cardColor)
                .padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // The spinner and the text are centred as one group, with 16dp between them.
            Column(
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The factory builds the ProgressBar once and no update lambda is given, so
                // recomposition never touches it.
                AndroidView(factory = { ctx ->
                    ProgressBar(ctx)
                })

                // Reading generationStatus.value here recomposes this text whenever the status
                // changes.
                BasicText(
                    text = generationStatus.value,
                    style = TextStyle(
                        color = primaryText,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                )
            }
        }
    }
}
