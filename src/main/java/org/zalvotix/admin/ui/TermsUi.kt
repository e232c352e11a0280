package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Terms
import org.zalvotix.admin.brand.Brand

// The terms shown three ways:
//   TermsSheet    the full terms in a sheet
//   WelcomeLines + ReadTermsRow + WelcomeAgree
//                 the digest, link and agreement for the welcome step
//   TermsGate     the gate with the digest, the agreement tick and Continue

// Icon and tone for each of Terms.BLOCKS, by index: folder, wrench, alert, cloud.
private val blockLook = listOf(
    LpIcons.folder to TileTone.BLUE, LpIcons.wrench to TileTone.BLUE,
    LpIcons.alert to TileTone.RED, LpIcons.cloud to TileTone.GREEN,
)

// The digest at-a-glance bullets as TopicBlocks, each with a matching icon.
private val welcomeLook = listOf(
    LpIcons.lock to TileTone.GREEN, LpIcons.wrench to TileTone.BLUE, LpIcons.drive to TileTone.AMBER,
)

@Composable fun TermsSheet(onClose: () -> Unit, onAgree: (() -> Unit)? = null) {
    val controller = LocalController.current
    LpSheet("Terms of use", "Version 1 · 6 November 2026",
        onClose = onClose, icon = LpIcons.file,
        actions = onAgree?.let { agree ->
            { PrimaryButton("I agree", LpIcons.check, { agree(); onClose() }, Modifier.fillMaxWidth()) }
        }) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            // blockLook is indexed in step with Terms.BLOCKS, so BLOCKS must not have more than
            // its four entries.
            Terms.BLOCKS.forEachIndexed { i, block ->
                TopicBlock(blockLook[i].first, block.first, block.second, tone = blockLook[i].second)
            }
            // With no controller in scope, both links do nothing.
            LinkRow(LpIcons.file, "Full legal text", sub = true) { controller?.openUrl("https://vendor.example/terms", false) }
            LinkRow(LpIcons.shield, "Privacy", sub = true) { controller?.openUrl("https://vendor.example/privacy/", false) }
        }
    }
}

// The digest, one TopicBlock per line.
@Composable fun WelcomeLines() {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        // welcomeLook is indexed in step, so WELCOME_LINES must stay at three entries or fewer.
        Terms.WELCOME_LINES.forEachIndexed { i, (head, body) ->
            TopicBlock(welcomeLook[i].first, head, body, tone = welcomeLook[i].second)
        }
    }
}

// The "read the full terms" link, which opens TermsSheet on demand.
@Composable fun ReadTermsRow(onAgree: (() -> Unit)? = null) {
    // Local flag: the sheet stays on screen while it is true, and closing it clears the flag.
    var open by remember { mutableStateOf(false) }
    LinkRow(LpIcons.file, "Read the full terms") { open = true }
    if (open) TermsSheet(onClose = { open = false }, onAgree = onAgree)
}

// Welcome's lower controls: one agreement box, then Get started.
@Composable fun WelcomeAgree(c: Controller, modifier: Modifier = Modifier, onStart: () -> Unit) {
    // The tick is kept in WelcomeTick rather than local state. It is read once here, so the box
    // and the button see the same value.
    val agreed = WelcomeTick.agreed
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        // When no terms are needed, the box is hidden and the button below is enabled regardless
        // of the tick.
        if (c.termsNeeded) AgreeBox(agreed, agreeWords) { WelcomeTick.agreed = it }
        // acceptTerms runs before onStart on every press, even when no terms are needed.
        PrimaryButton("Get started", LpIcons.arrowRight,
            { c.acceptTerms(); onStart() }, Modifier.fillMaxWidth(),
            enabled = agreed || !c.termsNeeded)
    }
}

/** The widest the terms column grows on a wide screen. */
private val flowMax = 560.dp

/** One line of what changed since the version agreed to. */
@Composable
private fun whatChangedEntry(s: String) {
    Text(s, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
}

/** One welcome line: its heading, then its text. */
@Composable
private fun welcomeLineEntry(i: Int, line: Pair<String, String>) {
    Text(line.first, color = Lp.strong, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
    Text(line.second, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
}

/** The agreement tick and its words; the box around it takes the tap. */
@Composable
private fun termsTickContent(updated: Boolean, agreed: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(if (agreed) LpIcons.checkCircle else LpIcons.check, null, Modifier.size(22.dp), if (agreed) Lp.green else Lp.faint)
        Spacer(Modifier.width(10.dp))
        Text(if (updated) "I agree to the updated terms" else "I agree to the terms", color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
    }
}

// The terms gate: a card with the digest, the agreement tick and Continue.
@Composable fun TermsGate(c: Controller) {
    var agreed by remember { mutableStateOf(false) }
    // A user who accepted an earlier version sees what changed.
    val updated = c.settings.termsAccepted != 0
    // Cover what's behind with the page background.
    Box(Modifier.fillMaxSize().background(Look.palette.bg1).clickable(enabled = false) {}, contentAlignment = Alignment.TopCenter) {
        Column(Modifier.widthIn(max = flowMax).fillMaxSize(), verticalArrangement = Arrangement.Top) {
            val doc = rememberScrollState()
            // weight(1f) gives the scroll area all the height left in the column. The scrollbar is
            // drawn over it in the same Box.
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.TopStart) {
                Column(Modifier.fillMaxSize().scrollFade(doc).verticalScroll(doc).padding(start = Spacing.pagePadding, top = 24.dp, end = Spacing.pagePadding, bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(Spacing.cardGap)) {
                    LpCard {
                        CardTitle(LpIcons.file, if (updated) "We've updated the terms" else "Terms of use", "Version 1 · 6 November 2026")
                        val changed = Terms.WHAT_CHANGED
                        // The digest: a returning user who agreed before gets the
                        // short list of what changed; a first-launch user gets the
                        // at-a-glance bullets.
                        if (updated && changed.isNotEmpty()) {
                            // Only the first entry is marked first, so the entries can be styled
                            // as one group.
                            changed.forEachIndexed { i, s -> EntryBox(first = i == 0) { whatChangedEntry(s) } }
                        } else {
                            Terms.WELCOME_LINES.forEachIndexed { i, line -> EntryBox(first = i == 0) { welcomeLineEntry(i, line) } }
                        }
                        var read by remember { mutableStateOf(false) }
                        EntryBox(first = false, modifier = Modifier.clickable(onClickLabel = "Read the full terms", role = Role.Button) { read = true }) { Text("Read the full terms", style = MaterialTheme.typography.labelLarge, color = Look.palette.ink) }
                        // Agreeing in the sheet only ticks the box. Continue still has to be
                        // pressed.
                        if (read) TermsSheet(onClose = { read = false }, onAgree = { agreed = true })
                        // The click label names the action a press will take, not the current
                        // state.
                        EntryBox(first = false, modifier = Modifier.clickable(onClickLabel = if (agreed) "Untick" else "Tick", role = Role.Checkbox) { agreed = !agreed }) { termsTickContent(updated, agreed) }
                        VSpace(16)
                        // Continue stays disabled until the box is ticked.
                        PillButton("Continue", LpIcons.arrowRight, { c.acceptTerms() }, Modifier.fillMaxWidth(), PillStyle.POSITIVE, enabled = agreed)
                    }
                }
                // Shares the scroll state with the column above, so it tracks that column's
                // position.
                ScrollbarFor(doc)
            }
        }
    }
}

// ── welcome ────────────────────────────────────────────────────────────────────
// The welcome hero: title and a short intro.
@Composable fun WelcomeCard() {
    PageHero(LpIcons.home, "Welcome to ${Brand.name}",
        "Your own servers, apps and backups.\nBefore you start, three things to know.",
        centered = true)
}

// The agreement paragraph with "Terms of use" and "Privacy" bolded.
private val agreeWords = buildAnnotatedString {
    append("I agree to the ")
    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Terms of use") }
    append(" and ")
    withStyle(SpanStyle(fontWeight = FontWeight.Bold)) { append("Privacy") }
}
