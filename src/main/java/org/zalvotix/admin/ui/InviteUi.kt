package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.PairPhase

/**
 * Invite entry for joining a network. Two paths: paste the invite link, or scan the QR.
 */

/** Shared "I have an invite" button + the sheet it opens. */
@Composable
fun InviteButton(c: Controller, modifier: Modifier = Modifier) {
    var open by remember { mutableStateOf(false) }
    PillButton("I have an invite", LpIcons.qr, {
        // Resets before opening, so the sheet never starts on a finished or failed result from an
        // earlier attempt.
        c.pair.reset()
        open = true
    }, modifier, PillStyle.OUTLINED)
    // The sheet is composed only while open, so closing it drops the typed text.
    if (open) InviteSheet(c, close = { open = false })
}

/**
 * The invite entry as plain text rather than a second bordered button, for screens that already
 * carry one primary action. Same sheet as [InviteButton].
 */
@Composable
fun InviteLink(c: Controller, modifier: Modifier = Modifier, text: String = "I have an invite") {
    var open by remember { mutableStateOf(false) }
    Text(
        text = text,
        modifier = modifier.heightIn(min = maxOf(44.dp, minTouch))
            .wrapContentHeight(Alignment.CenterVertically)
            .clickable(
                role = Role.Button,
                onClick = {
                    c.pair.reset()
                    open = true
                },
            )
            .padding(horizontal = 12.dp),
        color = Lp.cyan,
        style = MaterialTheme.typography.bodyMedium,
    )
    if (open) InviteSheet(c, close = { open = false })
}

@Composable
fun InviteSheet(c: Controller, initial: String = "", close: () -> Unit) {
    // Only read on first composition; a later change to initial does not refill the field.
    var text by remember { mutableStateOf(initial) }
    // A link handed in when the sheet opens is joined without a second tap.
    LaunchedEffect(Unit) { if (initial.isNotBlank()) c.pair.accept(initial) }

    val pair = c.pair
    val working = pair.phase == PairPhase.WORKING

    // Closing is ignored while a join is in progress, so the sheet cannot be dismissed
    // mid-pairing.
    LpSheet(
        title = "I have an invite",
        subtitle = "Scan the QR code or paste the link",
        onClose = { if (!working) close() },
        icon = LpIcons.qr,
    ) {
        // Success replaces the entry form. "Done" resets the pairing state before closing.
        if (pair.phase == PairPhase.DONE) {
            SuccessBox(pair.message.ifBlank { "You are signed in." })
            PillButton("Done", LpIcons.check, {
                pair.reset()
                close()
            }, Modifier.fillMaxWidth(), PillStyle.FILLED)
            return@LpSheet
        }

        // Progress while pairing.
        val pairing = pair.steps.at >= 0 && (working || pair.phase == PairPhase.FAILED)
        if (pairing) JoinProgress(c)
        if (working && pairing) return@LpSheet

        EntryBox(framed = false) {}

        // Scan: only offered where the platform supplies a scanner.
        if (c.p.qr.available)
            PillButton(
                "Scan the QR code",
                LpIcons.qr,
                {
                    c.scanQr { value ->
                        if (value != null) {
                            // Filling the field too means "Try again" resends the scanned link if
                            // this attempt fails.
                            text = value // fill and join
                            c.pair.accept(value)
                        }
                    }
                },
                Modifier.fillMaxWidth(),
                PillStyle.FILLED,
                busy = working,
            )

        // The manual fallback — there whether or not a scanner exists.
        LpField("", text, { text = it.trim() }, placeholder = "Invite link")

        // Only a message outside the pairing checklist is shown here.
        if (pair.message.isNotBlank() && !pairing) {
            if (pair.phase == PairPhase.FAILED)
                // Pairing failures carry advice for the user.
                NoteLine(pair.message, Lp.red, LpIcons.warn, pair.advice())
            else
                NoteLine(pair.message, Lp.cyan, LpIcons.infoCircle)
        }
        // When a scanner exists, the scan button is the filled one, so this one turns tonal. That
        // leaves one filled button per sheet.
        PillButton(
            if (working) "Setting up…" else if (pair.phase == PairPhase.FAILED) "Try again" else "Join",
            LpIcons.arrowRight,
            { c.pair.accept(text) },
            Modifier.fillMaxWidth(),
            if (c.p.qr.available) PillStyle.TONAL else PillStyle.FILLED,
            enabled = text.isNotBlank(),
            busy = working,
        )
    }
}
