/*
 * Two Compose cards show the security state of one domain. Both read from c.domains.security and
 * render nothing when that object has no signer for the domain. DnssecCard starts a DNSSEC load
 * for the domain and then shows one of three states: signed and confirmed, fingerprint not yet
 * read (or failed), or fingerprint ready. In the last state it offers copy rows and either a
 * confirmed registrar action or manual steps. LimitedKeyCard offers a key scoped to the domain
 * and, once one is in use, helps retire the account-wide key. Every action is delegated to the
 * security object, and the cards hold only a per-domain dialog flag.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand

/** DNSSEC for one domain: its state, the fingerprint, and how to give it to the registrar. */
@Composable
fun DnssecCard(c: Controller, d: String) {
    val security = c.domains.security
    // Without a signer for d the composable returns before emitting anything, so not even an empty
    // card appears.
    val s = security.signer(d) ?: return
    val row = c.domains.row(d)
    val clip = LocalClipboardManager.current

    // Keyed on d, so the load runs when the card enters composition and again only when the domain
    // changes, not on every recomposition.
    LaunchedEffect(d) { security.loadDnssec(d) }
    val rec = security.dnssec[d]
    val registrar = security.registrar(d)

    LpCard {
        CardTitle(
            icon = LpIcons.shield, title = "DNSSEC",
            value = when (row?.dnssec) {
                true  -> "On"
                false -> "Off"
                null  -> "Not known"
            },
            trailing = {
                InfoButton(
                    title = "What is DNSSEC?",
                    body = "${s.name} signs your domain's records. The registrar must " +
                        "hold the matching fingerprint (a DS record), so anyone can tell " +
                        "the records are genuine. It is a one-time step.",
                )
            },
        )
        VSpace(10)
        // Branch order matters: a row reporting DNSSEC on wins even while the fingerprint is still
        // loading or has failed, and only then does a missing record choose between error and
        // waiting.
        when {
            row?.dnssec == true -> IconRow(
                LpIcons.checkCircle, Lp.green,
                "The records are signed and the registrar has the fingerprint.",
            )
            // While rec is null, a present message is treated as a failure and shown in red with a
            // warning icon; no message means the read is still pending.
            rec == null -> {
                val trouble = security.dnssecMessage[d]
                NoteLine(
                    trouble ?: "Reading the fingerprint…",
                    if (trouble != null) Lp.red else Lp.cyan,
                    if (trouble != null) LpIcons.warn else LpIcons.clock,
                )
            }
            else -> {
                IconRow(
                    LpIcons.infoCircle, Lp.muted,
                    "${s.name} signs this domain. Give the registrar this fingerprint.",
                )
                VSpace(8)
                InsetPanel {
                    // Each copy row appears only when its value exists, so the panel can end up
                    // empty.
                    rec.main?.let { m ->
                        CopyRow("DS record (${m.digestName})", m.text) {
                            clip.setText(AnnotatedString(m.text)); c.say("Copied.")
                        }
                    }
                    // Only the first public key is offered, even when rec.keys holds several.
                    rec.keys.firstOrNull()?.let { k ->
                        CopyRow("Public key (if asked for the key)", k.text) {
                            clip.setText(AnnotatedString(k.text)); c.say("Copied.")
                        }
                    }
                }
                VSpace(10)
                if (registrar != null) {
                    // Remembered per domain, so switching to another domain starts with the dialog
                    // closed.
                    var confirm by remember(d) { mutableStateOf(false) }
                    PillButton(
                        "Add it for me at ${registrar.name}",
                        LpIcons.shield,
                        onClick = { confirm = true },
                        modifier = Modifier.fillMaxWidth(),
                        style = PillStyle.FILLED,
                        enabled = !security.dnssecBusy,
                    )
                    // The registrar call happens only after this dialog is confirmed, never
                    // directly from the button, because a wrong fingerprint can make the domain
                    // unreachable for validating resolvers.
                    if (confirm) ConfirmDialog(
                        title = "Add the fingerprint at ${registrar.name}?",
                        body = "${registrar.name} will be given ${s.name}'s fingerprint " +
                            "for $d. If ${s.name} is not answering for $d when this is on, " +
                            "anyone whose resolver checks DNSSEC cannot reach $d at all, " +
                            "until the fingerprint is taken off again.",
                        actionLabel = "Add it",
                        onConfirm = { confirm = false; security.addForMe(d) },
                        onDismiss = { confirm = false },
                    )
                } else {
                    NumberedStep("1", "Open the registrar's DNSSEC page",
                        "Look for DNSSEC or DS records in the domain's settings.") {}
                    VSpace(6)
                    NumberedStep("2", "Add a DS record",
                        "Paste the whole line, or its four parts one by one.") {}
                    VSpace(6)
                    NumberedStep("3", "Come back and check",
                        "It can take a few minutes to show.") {}
                }
                VSpace(8)
                PillButton(
                    "Check now", LpIcons.refresh,
                    onClick = { security.checkAgain(d) },
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.TONAL,
                )
            }
        }
        // Shown here only when rec exists, because with rec null the same message already appears
        // as the note above. When DNSSEC is on and rec is null, the message is not shown at all.
        security.dnssecMessage[d]?.takeIf { rec != null }?.let {
            VSpace(8); NoteLine(it, Lp.cyan, LpIcons.infoCircle)
        }
    }
}

/**
 * Offer to mint a key that can only change this domain.
 *
 * The offer does not depend on anything else being wrong with the domain.
 */
@Composable
fun LimitedKeyCard(c: Controller, d: String) {
    val security = c.domains.security
    // Same early return as DnssecCard: no signer means no card.
    val signer = security.signer(d) ?: return
    val scoped = security.hasScoped(d)

    LpCard {
        CardTitle(
            icon = LpIcons.key, title = "A key for this domain only",
            value = if (scoped) "In use" else "Optional",
            trailing = {
                InfoButton(
                    title = "Why a smaller key?",
                    body = "The key you pasted can change every domain in the " +
                        "${signer.name} account. A limited key can only change $d, " +
                        "so if it ever leaks, little can go wrong.",
                )
            },
        )
        VSpace(10)
        IconRow(
            LpIcons.infoCircle, Lp.muted,
            "A key that can only touch this domain.",
        )
        VSpace(10)
        // Until a scoped key exists, making one is the only action, and the button shows its busy
        // label while keyBusy is true.
        if (!scoped) {
            PillButton(
                "Make a key for $d only",
                LpIcons.key,
                onClick = { security.makeLimitedKey(d) },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.TONAL,
                busy = security.keyBusy,
                busyLabel = "Making it…",
            )
        } else {
            IconRow(
                LpIcons.checkCircle, Lp.green,
                "${Brand.name} uses it for $d.",
            )
            // Once the account-wide key is forgotten, only the confirmation is shown and no
            // further action is offered.
            if (security.accountKeyForgotten(d)) {
                VSpace(6)
                IconRow(
                    LpIcons.checkCircle, Lp.green,
                    "The account-wide key is forgotten.",
                )
            } else {
                VSpace(10)
                // Otherwise, show how many domains still need their own key.
                if (security.canForgetAccountKey(d)) {
                    PillButton(
                        "Forget the account-wide key",
                        LpIcons.trash,
                        onClick = { security.forgetAccountKey(d) },
                        modifier = Modifier.fillMaxWidth(),
                        style = PillStyle.OUTLINED,
                    )
                } else {
                    IconRow(
                        LpIcons.clock, Lp.faint,
                        "Make a key for each domain, then the account-wide "
                            + "key can go.",
                        trailing = "${security.othersWithout(d)} more to do",
                    )
                }
            }
        }
        // The same message changes colour with scoped: green with a check once a key is in use,
        // cyan with an info icon before.
        security.keyMessage[d]?.let {
            VSpace(8)
            NoteLine(it, if (scoped) Lp.green else Lp.cyan,
                if (scoped) LpIcons.checkCircle else LpIcons.infoCircle)
        }
    }
}
