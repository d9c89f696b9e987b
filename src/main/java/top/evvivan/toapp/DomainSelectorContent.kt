/*
 * Shows a rounded card listing domains to choose from. Tapping a domain closes the selector and
 * passes that domain to the fetch callback; the bottom action only closes it. The caller owns
 * visibility through the shared flag, which this content only ever sets to false, and also
 * supplies the colors and the list.
 */
package top.evvivan.toapp

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun DomainSelectorContent(
    cardColor: Color,
    primaryText: Color,
    secondaryText: Color,
    domains: List<String>,
    accent: Color,
    fetchIconFromDomain: (String) -> Unit,
    showDomainSelector: MutableState<Boolean>
) {
    // Modifier order matters here: clip comes before background so the fill follows the 20dp
    // corners, and padding comes last so it insets the content inside the filled card.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(cardColor)
            .padding(24.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            BasicText(
                text = stringResource(R.string.select_domain_title),
                style = TextStyle(
                    color = primaryText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            )
            BasicText(
                text = stringResource(R.string.select_domain_message),
                style = TextStyle(
                    color = secondaryText,
                    fontSize = 14.sp
                )
            )
            // This nested column gives the domain rows their own tighter 8dp spacing, separate
            // from the 16dp gaps between the title, the message, the list and the bottom action.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // An empty list renders no rows, leaving only the title, the message and the
                // bottom action. A duplicated string yields two rows that pass the same value.
                domains.forEach { domain ->
                    BasicText(
                        text = domain,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable {
                                // The flag is cleared before the callback runs, so the selector is
                                // already marked closed even if the callback fails. If the
                                // callback sets the flag back to true, it stays open.
                                showDomainSelector.value = false
                                fetchIconFromDomain(domain)
                            }
                            .background(colorResource(R.color.light_gray))
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        style = TextStyle(
                            color = accent,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )
                }
            }
            // This action uses the confirm_delete_no string as its label and sits at the end edge.
            // It only hides the selector and fetches nothing.
            BasicText(
                text = stringResource(R.string.confirm_delete_no),
                modifier = Modifier
                    .align(Alignment.End)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { showDomainSelector.value = false }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                style = TextStyle(
                    color = secondaryText,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium
                )
            )
        }
    }
}
