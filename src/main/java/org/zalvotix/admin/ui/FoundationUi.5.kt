package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

@Composable
private fun PcCard(c: Controller, say: (String) -> Unit) {
    val bank = c.bank
    // Keyed on Unit, so this runs once each time the card enters composition; the pcScanned check
    // stops it rescanning, and "Look again" is the only forced rescan.
    LaunchedEffect(Unit) {
        if (!bank.pcScanned) bank.scanPc()
    }
    LpCard {
        CardTitle(
            LpIcons.drive, "This computer",
            if (bank.pcKeys.isEmpty()) "No keys in ~/.ssh" else "${plural(bank.pcKeys.size, "key")} in ~/.ssh",
        ) {}
        for (k in bank.pcKeys) {
            VSpace(10)
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconBadge(LpIcons.key, Lp.cyan, 36.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(k.path.substringAfterLast('/'), style = MaterialTheme.typography.bodyLarge)
                    val type = KeyFacts.typeName(k.pub.type, k.pub.bits)
                    val protect = when (k.passphrase) {
                        true -> "passphrase"
                        false -> "no passphrase"
                        null -> "passphrase unknown"
                    }
                    Text(
                        "$type · $protect",
                        color = if (k.passphrase == false) Lp.amber else Lp.faint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        VSpace(12)
        PillButton("Look again", LpIcons.refresh, {
            bank.scanPc()
            // Clears any earlier message shown through say.
            say("")
        }, Modifier.fillMaxWidth(), PillStyle.TONAL)
    }
}

/** One-line summary of a server's keys, and whether they're all ready (null while some are still being checked). */
fun serverKeysLine(
        c: Controller,
        s: Server,
    ): Pair<String, Boolean?> {
    // Access parts are fetched only when keysLine gives a line; otherwise parts stays empty, which
    // is what lets onNow be true.
    val parts = if (keysLine(c, s) != null) NeedsYou.access(c, s) else emptyList()
    val missing = parts.filter { it.known && !it.ok }
    val unknown = NeedsCount.keysUnknown(c, s)
    val canRunSsh = c.p.device.canRunSsh
    val onNow = canRunSsh && s.paired?.isMember() != true && !c.enroll.enrolledOn(s) && parts.isEmpty()

    val notes = buildList {
        if (onNow) add("This ${here(c)} isn't on it yet")

        if (parts.isNotEmpty()) {
            val checking = missing.isEmpty() && parts.any { !it.known }
            add(when {
                missing.isEmpty() && checking -> "Checking…"
                // With 3 parts and 1 missing, the else branch reads "2 of 3 ready · … missing".
                missing.isEmpty() -> "All ${parts.size} ready"
                else -> "${parts.size - missing.size} of ${parts.size} ready · ${
                    missing.joinToString(", ") { accessLook(c, it.key).title.replaceFirstChar { c0 -> c0.lowercase() } }
                } missing"
            })
        }
        if (unknown > 0) add(if (unknown == 1) "1 unknown key" else "$unknown unknown keys")
    }
    // With no notes there is nothing to judge, so the verdict is null rather than false.
    if (notes.isEmpty()) return "Nothing to check yet" to null
    val caps = notes.joinToString(" · ").replaceFirstChar { c0 -> c0.uppercase() }

    val stillChecking = parts.any { !it.known }
    // No verdict while some parts are still unknown and none is known to be missing.
    val hasCannotSign = stillChecking && missing.isEmpty()
    val ready = when {
        // Not ready if any part is missing, any key is unknown, or this device isn't on the server
        // yet.
        !hasCannotSign -> missing.isEmpty() && unknown == 0 && !onNow
        else -> null
    }
    return caps to ready
}
