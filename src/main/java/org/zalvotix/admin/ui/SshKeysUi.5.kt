package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** A working SSH key the owner can use to manage the appliance. */
private data class SshKey(val name: String, val algorithm: String, val detail: String)

/** A spare key that is not yet in use. */
private data class SpareKey(val algorithm: String, val generated: String, val detail: String)

/** A freshly minted key pair, fingerprint included. */
private data class GeneratedKey(val name: String, val fingerprint: String)

private val sshKeys = listOf(
    SshKey(
        "id_ed25519",
        "Ed25519",
        "SHA256:nThbg6kXUpJWGl7E1IGOCspRomTxdCARLviKw6E5SY4",
    ),
    SshKey(
        "id_rsa",
        "RSA 4096",
        "SHA256:k4OmkJGt0qvNC1w6xEf25ycJQL9bzYchI4nBjGrP1UQ",
    ),
)

private val spareKeys = listOf(
    SpareKey("ECDSA nistp256", "for the spare security key, created 4 Mar 2026", "SHA256:Hiqqa8qz1Gghc6Jxqr9gHiSL38ugPnau8UATvdk2Wjs"),
    SpareKey("Ed25519", "for a backup laptop, created 12 Jul 2025", "SHA256:d/HDITPD7F+Eb426OgB0CROKlgxZaWlt0Lw7J9V+cO8"),
    SpareKey("RSA 3072", "old lab machine, created 2 Oct 2023", "SHA256:52VBZycYNmnbR0YMVEl88MKikSZK6KGSc+7FPp5oU3Q"),
)

private val disallowedValues = listOf("", "SHA256:xYz9-example-key")

@Composable
private fun AddRow(icon: ImageVector, title: String, line: String, onClick: () -> Unit) {
    /**
     * The clip comes before clickable so the press ripple stays inside the 14dp rounded corners;
     * swapping the two would draw it square past the edges.
     */
    EntryBox(modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button, onClick = onClick), compact = false) {
        RowLayout(
            false,
            true,
            { IconBadge(icon, Lp.cyan, 36.dp) },
            {
                Column {
                    // Title and line are each capped at two lines so long text cannot stretch the
                    // row.
                    Text(title, maxLines = 2, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
                    Text(line, maxLines = 2, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
                }
            },
        ) { Icon(LpIcons.arrowRight, null, Modifier.size(16.dp), tint = Lp.cyan) }
    }
}

@Composable
private fun SettingLine(enabled: Boolean, icon: ImageVector, title: String, subtitle: String, tint: Color = Lp.cyan, onClick: () -> Unit) {
    // onClickLabel gives screen readers a named action, so a title of "Keys" is read as "Open
    // Keys", and Role.Button announces the row as a button.
    EntryBox(enabled, modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button, onClickLabel = "Open $title", onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, tint, 36.dp)
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column all width left after the badge and spacer, keeping
            // the arrow pinned at the end even when a title wraps.
            Column(Modifier.weight(1f)) {
                Text(title, maxLines = 2, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
                Text(subtitle, maxLines = 2, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
            }
            // The arrow has no content description because the row's click label already says what
            // tapping does.
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
        }
    }
}
