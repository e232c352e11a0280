package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.KeyAge
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.qr.Qr

/** The invite shown full-size, to be scanned into the ZalvoTix app. */
@Composable
private fun InviteCodeSheet(controller: Controller, server: Server, invite: People.Invite) {
    val clipboard = LocalClipboardManager.current
    // Work launched here is tied to this sheet and is cancelled if the sheet leaves the screen.
    val scope = rememberCoroutineScope()
    // The invite link as a QR code at correction level L; null when it can't be encoded.
    val qr = remember(invite.link) {
        // The link is encoded as its UTF-8 bytes; any failure from the encoder leaves the sheet
        // without a picture instead of crashing it.
        runCatching { Qr.encode(invite.link.encodeToByteArray(), Qr.Ecc.L) }.getOrNull()
    }
    // Whether the "cancel this invite?" question is open.
    var askCancel by remember { mutableStateOf(false) }
    if (askCancel) {
        // Confirming closes the question first, then cancels the invite in the background.
        ConfirmDialog(
            title = "Cancel this invite?",
            message =
                "The code and the link stop working at once. ${invite.person} can't use them, " +
                    "and you would have to make a new invite.",
            confirmLabel = "Cancel the invite",
            onConfirm = {
                askCancel = false
                scope.launch { cancelInvite(controller, server, invite) }
            },
            onDismiss = { askCancel = false },
        )
    }
    val person = invite.person
    // The heading names whose device the invite is for; the line under it says it works once.
    LpSheet(
        title = if (invite.isAdmin) "Add a device for $person" else "Invite $person",
        subtitle = if (invite.isAdmin) "A one-time code with full access" else "A one-time code for their own device",
        onDismiss = { controller.peopleHub.setInvite(null) },
        icon = LpIcons.qr,
    ) {
        if (invite.isAdmin) {
            NoteLine(
                "This phone gets full access to ${server.name}, like this PC. " +
                    "It works once and is shown only now. Scan it in the ${Brand.name} " +
                    "app (Add a server I already have), or type the code with the server's " +
                    "address. Keep it private until it is used.",
                tint = Lp.muted,
                icon = LpIcons.infoCircle,
            )
        } else {
            NoteLine(
                "It works once and is shown only now. They scan it in the ${Brand.name} " +
                    "app (I have an invite): it signs the app in as $person and puts their " +
                    "phone on the private network, with only what they were given. No SSH, " +
                    "no admin.",
                tint = Lp.muted,
                icon = LpIcons.infoCircle,
            )
        }
        // Without a QR code the sheet still offers the typed code and the link.
        if (qr != null) {
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                QrView(qr, size = 240.dp)
            }
        }
        EntryBox(highlight = false) {
            // The code itself, bracketed and selectable.
            SelectionContainer {
                // A code longer than four lines is cut short with an ellipsis on screen.
                Text(
                    "[${invite.code}]",
                    style = Type.value,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // No expiry line when the invite has no expiry time; a time already past is shown as how
        // long ago it ran out.
        invite.expiresAtMs?.let { expiry ->
            val ago = KeyAge.ago(expiry, controller.p.now())
            Fact(
                label = "Runs out " + if (expiry > controller.p.now()) {
                    // Whole hours left, rounded down but never below one: 90 minutes (5,400,000
                    // ms) shows "in 1 hour", and 20 minutes also shows "in 1 hour" rather than "in
                    // 0 hours".
                    val hours = ((expiry - controller.p.now()) / 3_600_000L).toInt().coerceAtLeast(1)
                    "in " + plural(hours, "hour")
                } else ago,
                icon = LpIcons.clock,
            )
        }
        PillButton(
            label = "Copy the link",
            icon = LpIcons.copy,
            onClick = {
                clipboard.setText(AnnotatedString(invite.link))
                controller.say(
                    if (invite.isAdmin) {
                        "Copied. Anyone with it gets full access to ${server.name} once. " +
                            "Send it only to yourself."
                    } else {
                        "Copied. Anyone with it can join as ${invite.person} once."
                    },
                )
            },
            style = PillStyle.TONAL,
            modifier = Modifier.fillMaxWidth(),
        )
        PillButton(
            label = "Share the link",
            icon = LpIcons.external,
            onClick = {
                if (!controller.p.launcher.share(
                        "Your ZalvoTix invite", invite.link,
                    )
                ) {
                    // Sharing reported that it could not open, so the person is pointed to copying
                    // instead.
                    controller.say("Copy the link and send it.")
                }
            },
            style = PillStyle.OUTLINED,
            modifier = Modifier.fillMaxWidth(),
        )
        // This only opens the confirmation; nothing is cancelled until it is confirmed.
        PillButton(
            label = "Cancel this invite",
            icon = LpIcons.x,
            onClick = { askCancel = true },
            style = PillStyle.DANGER,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
