package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * Any key not matched here, "diskpw" included, gets the disk encryption password look.
 */
fun accessLook(c: Controller, key: String): AccessLook = when (key) {
    "unlockkey" -> AccessLook("Reach the locked screen",
        "After a restart, gets this ${here(c)} to the disk's lock screen", LpIcons.unlock)
    "login" -> AccessLook("Sign in", "Lets this ${here(c)} log in to the server", LpIcons.user)
    "root" -> AccessLook("Admin (root)", "Lets it fix and update things as the admin", LpIcons.wrench)
    else -> AccessLook("Disk encryption password",
        "Unlocks the disk there, so the server can start", LpIcons.key)
}

@Composable
fun AccessList(
    c: Controller, s: Server, parts: List<AccessPart>,
    allReady: Boolean, fix: (AccessPart) -> Unit, open: (AccessPart) -> Unit,
) {
    // With no parts, nothing is drawn, not even the progress bar.
    if (parts.isEmpty()) return
    // Segmented progress, one segment per part.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each segment has weight 1f, so all segments get equal width. Green means ok, faint means
        // not yet known, and amber means known but not ok.
        parts.forEach { p ->
            Box(
                Modifier
                    .weight(1f)
                    .height(6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(
                        if (p.ok) Lp.green
                        else if (!p.known) Lp.faint.copy(alpha = 0.25f)
                        else Lp.amber.copy(alpha = 0.35f)
                    )
            )
        }
    }
    parts.forEach { p ->
        val look = accessLook(c, p.key)
        val tint = when {
            p.ok -> Lp.green
            !p.known -> Lp.faint
            else -> Lp.amber
        }
        EntryBox(false, modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .accessProbe(look.title)
            .clickable(onClickLabel = "Open ${look.title}",
                role = Role.Button) { open(p) }) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The badge is amber only when a part is known and not ok. Both unknown and ready
                // parts show cyan.
                IconBadge(look.icon, if (!p.ok && p.known) Lp.amber else Lp.cyan, 40.dp)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f)) {
                    Text(look.title, maxLines = 2, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.Bold))
                    Text(look.why, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                    // Unknown parts show a waiting line and known failures show their status.
                    // Ready parts show the vault line only until every part is ready, and nothing
                    // after that.
                    when {
                        !p.ok && !p.known -> Text(
                            if (p.key == "diskpw") "Waiting for LibreVault…" else "Checking…",
                            color = Lp.faint, style = MaterialTheme.typography.bodySmall
                        )
                        // The note gets only its first letter raised, so "key missing" shows as
                        // "Key missing". Without a note, a default line is shown.
                        !p.ok -> Text(
                            p.note?.let { it.replaceFirstChar { c -> c.uppercase() } }
                                ?: if (p.key == "diskpw") "Not in LibreVault yet" else "Not set up yet",
                            color = Lp.amber,
                            style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold)
                        )
                        !allReady -> Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(LpIcons.lock, null, Modifier.size(12.dp), tint = Lp.faint)
                            Spacer(Modifier.width(4.dp))
                            Text(
                                if (p.key == "diskpw") "In LibreVault" else "Key in your vault",
                                color = Lp.faint, style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                }
                when {
                    // Unknown parts match neither branch here, so they get no check mark and no
                    // button.
                    p.ok -> Box(
                        Modifier
                            .size(26.dp)
                            .clip(CircleShape)
                            .background(Lp.green),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(LpIcons.check, "Ready", Modifier.size(16.dp), tint = Color.White)
                    }
                    // A button only for a disk password, or for a part without a note.
                    p.known && (p.key == "diskpw" || p.note == null) -> {
                        // The spacer sits inside this branch, so rows without a button get no
                        // extra gap.
                        Spacer(Modifier.width(8.dp))
                        PillButton(
                            if (p.key == "diskpw") "Add" else "Fix",
                            if (p.key == "diskpw") LpIcons.plus else LpIcons.wrench,
                            { fix(p) }, Modifier, style = PillStyle.PRIMARY, inverted = true
                        )
                    }
                }
            }
        }
    }
}
