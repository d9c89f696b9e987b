/*
 * Builds two pieces of popup content from plain Compose foundation parts, picking text and accent
 * colors from the system dark theme each time they compose. LiquidGlassDialogContent stacks a
 * title, an optional scrollable message and a row of one or two buttons drawn by the private
 * DialogButton. Which buttons appear depends on which optional label strings are non-null.
 * LiquidGlassDropdownContent lists options and reports the tapped option's id through onSelect.
 * Neither keeps its own open or selected state: the caller decides visibility and passes back the
 * selection, and only interaction sources and the message scroll position are remembered.
 */
package top.evvivan.toapp.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import top.evvivan.toapp.R

/**
 * A fixed 44dp row clipped by Capsule and filled with backgroundColor. Width or weight comes from
 * the caller's modifier. Since indication is null, a tap runs onClick without any ripple or press
 * highlight.
 */
@Composable
private fun DialogButton(
    text: String,
    onClick: () -> Unit,
    backgroundColor: Color,
    textColor: Color,
    modifier: Modifier = Modifier
) {
    // Remembered so the same source survives recomposition; it is only passed to clickable and
    // nothing here reads its interactions.
    val highlight = remember { MutableInteractionSource() }
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(Capsule)
            .background(backgroundColor)
            .clickable(
                interactionSource = highlight,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Kept to one ellipsized line so a long label cannot grow past the fixed 44dp height.
        BasicText(
            text = text,
            style = TextStyle(
                color = textColor,
                fontSize = 14.sp
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * Dialog content — plain layout only, no liquid background or fake shadows.
 */
@Composable
fun LiquidGlassDialogContent(
    title: String,
    message: String? = null,
    primaryButtonText: String,
    secondaryText: String? = null,
    dangerText: String? = null,
    onPrimaryClick: () -> Unit,
    onSecondaryClick: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // Read during composition, so every color below follows the current system theme rather than
    // an app-level theme setting.
    val isDark = isSystemInDarkTheme()
    val textColor = if (isDark) Color.White else Color.Black
    val panelPrimaryColor = if (isDark) Color(0xFF0091FF) else Color(0xFF0088FF)
    // This alpha is later replaced, not multiplied, when the secondary button calls copy(alpha =
    // 0.2f).
    val panelSecondaryColor = if (isDark) Color(0xFF121212).copy(alpha = 0.4f) else Color(0xFFF2F2F7).copy(alpha = 0.8f)

    Column(
        modifier = modifier
            .padding(horizontal = 24.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The 12dp bottom gap is added only when a message follows; otherwise the button row's own
        // 12dp top padding separates title from buttons. Long titles stop at two lines with an
        // ellipsis.
        BasicText(
            text = title,
            modifier = Modifier.padding(top = 24.dp, bottom = if (message != null) 12.dp else 0.dp),
            style = TextStyle(
                color = textColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.Medium
            ),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2
        )

        if (message != null) {
            // heightIn comes after padding, so the 40% cap limits the scrolling text area inside
            // the padding. On an 800dp-tall screen the text gets at most 320dp and scrolls beyond
            // that.
            BasicText(
                text = message,
                modifier = Modifier
                    .padding(horizontal = 20.dp, vertical = 12.dp)
                    .heightIn(max = LocalConfiguration.current.screenHeightDp.dp * 0.4f)
                    .verticalScroll(rememberScrollState()),
                style = TextStyle(
                    color = textColor.copy(alpha = 0.68f),
                    fontSize = 14.sp
                )
            )
        }

        // Each branch below fills this row, using weight(1f) to split it evenly between two
        // buttons.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, top = 12.dp, bottom = 24.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // dangerText is checked first, so if both dangerText and secondaryText are set,
            // secondaryText is ignored. Both the danger and secondary buttons call
            // onSecondaryClick.
            when {
                dangerText != null -> {
                    // The danger button takes its colors from resources, and the primary button
                    // next to it turns transparent with plain text color so the danger action
                    // stands out.
                    DialogButton(
                        text = dangerText,
                        onClick = onSecondaryClick,
                        backgroundColor = colorResource(R.color.dialog_btn_danger_bg),
                        textColor = colorResource(R.color.dialog_btn_danger_text),
                        modifier = Modifier.weight(1f)
                    )
                    DialogButton(
                        text = primaryButtonText,
                        onClick = onPrimaryClick,
                        backgroundColor = Color.Transparent,
                        textColor = textColor,
                        modifier = Modifier.weight(1f)
                    )
                }
                secondaryText != null -> {
                    // The background ends up as panelSecondaryColor's RGB at alpha 0.2.
                    DialogButton(
                        text = secondaryText,
                        onClick = onSecondaryClick,
                        backgroundColor = panelSecondaryColor.copy(alpha = 0.2f),
                        textColor = textColor,
                        modifier = Modifier.weight(1f)
                    )
                    DialogButton(
                        text = primaryButtonText,
                        onClick = onPrimaryClick,
                        backgroundColor = panelPrimaryColor,
                        textColor = Color.White,
                        modifier = Modifier.weight(1f)
                    )
                }
                else -> {
                    // With neither optional label set, the single primary button spans the whole
                    // row.
                    DialogButton(
                        text = primaryButtonText,
                        onClick = onPrimaryClick,
                        backgroundColor = panelPrimaryColor,
                        textColor = Color.White,
                        modifier = Modifier.fillMaxWidth()
                    )
                }
            }
        }
    }
}

/**
 * Dropdown menu content — one row per option, the selected one marked; a tap reports the option's id.
 */
@Composable
fun LiquidGlassDropdownContent(
    options: List<DropdownOption>,
    selectedId: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier
) {
    // Uses the same blue values as the dialog's primary button.
    val isDark = isSystemInDarkTheme()
    val textColor = if (isDark) Color.White else Color.Black
    val selectedColor = if (isDark) Color(0xFF0091FF) else Color(0xFF0088FF)

    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
    ) {
        // An empty list renders only the 16dp of vertical padding. Every option whose id equals
        // selectedId is marked, so duplicate ids are all highlighted.
        options.forEach { option ->
            val selected = option.id == selectedId
            // A tap always calls onSelect, even for the option already selected; changing
            // selectedId is left to the caller.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { onSelect(option.id) }
                    )
                    .padding(horizontal = 20.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Selection is shown only through text color and weight; there is no row
                // background or check mark.
                BasicText(
                    text = option.text,
                    style = TextStyle(
                        color = if (selected) selectedColor else textColor,
                        fontSize = 15.sp,
                        fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal
                    ),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}
