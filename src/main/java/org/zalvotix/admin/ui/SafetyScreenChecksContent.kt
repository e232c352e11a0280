/*
 * Renders the header row of the access safety card from a read-only SafetySummary, with an icon, a
 * title, a status line, a mode chip and an info button. The chip reads and writes its mode through
 * StepCtx under the key "*", so the selection lives in the context and not in this composable. The
 * available width from the BoxWithConstraintsScope decides how compact the chip is.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.SafetySummary
import org.zalvotix.admin.install.StepCtx

internal class SafetyScreenChecksContent(
    private val sum: SafetySummary,
    private val ctx: StepCtx,
) {
    @Composable
    operator fun invoke(w: BoxWithConstraintsScope) {
            // The mode chip shrinks on narrow cards.
            val narrow = w.maxWidth < 420.dp
            // Below 360dp both flags are true, so the chip is compact and also hides its label; at
            // 380dp only narrow is true.
            val veryNarrow = w.maxWidth < 360.dp
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Any positive toLookAt switches to the alert icon in amber; zero or less keeps
                // the shield in cyan, and the status text below uses the same test.
                IconBadge(
                    if (sum.toLookAt > 0) LpIcons.Alert else LpIcons.Shield,
                    if (sum.toLookAt > 0) Lp.Amber else Lp.Cyan,
                    40.dp,
                )
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text column the leftover width, so the chip and info button
                // keep their own size.
                Column(Modifier.weight(1f)) {
                    Text(
                        "Access",
                        Modifier.semantics { heading() },
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        sum.line,
                        color = if (sum.toLookAt > 0) Lp.Amber else Lp.Faint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                Spacer(Modifier.width(6.dp))
                // Changes go back through setMode with the same key that mode reads, so the chip
                // shows whatever ctx holds.
                WhoChip(
                    ctx.mode("*"),
                    { ctx.setMode("*", it) },
                    autoAvailable = true,
                    compact = narrow,
                    hideLabel = veryNarrow,
                )
                InfoButton(
                    "Access",
                    "Each server is checked against one standard: ZalvoTix set up, the unlock saved, root's key saved, VPN configs, who can log in, and DNS. They run by themselves when you open this page. Automatic fixes what it safely can; Check only reports; I'll do it myself gives the exact steps. A check you say is fine for you counts as passed, for that exact finding only.",
                )
            }

    }
}
