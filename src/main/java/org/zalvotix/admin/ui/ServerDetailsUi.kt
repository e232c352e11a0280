/*
 * Builds the details sheet for one server in Compose. MoreDetailsSheet wraps an LpSheet whose
 * footer button copies the text from d.copyAll(), and whose body shows one DetailRowView for each
 * entry in d.rows, each with its own copy button. Both copy paths go through copyTo, which writes
 * to the clipboard and then reports through the controller's say. detailIcon turns a row's key
 * into the icon shown beside it.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DetailRow
import org.zalvotix.admin.app.ServerDetails
import org.zalvotix.admin.model.Server

/**
 * The details sheet for one server: a button that copies everything, then one
 * row per detail, each of which can be copied on its own.
 */
@Composable
fun MoreDetailsSheet(
    c: Controller,
    s: Server,
    d: ServerDetails,
    close: () -> Unit,
) {
    // The clipboard is read here, during composition, because the copy lambdas below run later on
    // a click, where a CompositionLocal cannot be read.
    val clip = LocalClipboardManager.current

    LpSheet(
        title = "System Information",
        subtitle = s.name,
        onClose = close,
        icon = LpIcons.infoCircle,
        footer = {
            PillButton(
                label = "Copy all details",
                icon = LpIcons.copy,
                onClick = { d.copyAll().copyTo(clip, c, "Copied all details") },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY,
            )
        },
    ) {
        // With no rows, this notice is the only content, since the loop below then draws nothing.
        if (d.rows.isEmpty()) {
            Facts(
                text = "Nothing more is known yet. It is read from the server when it answers.",
                icon = LpIcons.infoCircle,
            )
        }

        for (row in d.rows) {
            DetailRowView(
                highlighted = false,
                row = row,
                onCopy = { row.value.copyTo(clip, c, "Copied ${row.value}") },
            )
        }
    }
}

/** Copy text to the clipboard and say so. */
private fun String.copyTo(clip: ClipboardManager, ctl: Controller, note: String) {
    // The text is set before the note is sent, so the message only follows a finished clipboard
    // write.
    clip.setText(AnnotatedString(this))
    ctl.say(note)
}

val ShownDetails = setOf("public4", "private")

/** An icon for a detail key. */
fun detailIcon(key: String): ImageVector = when (key) {
    "wireguard", "private" -> LpIcons.shield
    "public4", "public6" -> LpIcons.globe
    "system" -> LpIcons.monitor
    "webui" -> LpIcons.link
    "ssh" -> LpIcons.terminal
    else -> LpIcons.hash
}

/** One piece of information: what it is, then the information itself. */
@Composable
private fun DetailRowView(highlighted: Boolean, row: DetailRow, onCopy: () -> Unit) {
    EntryBox(highlighted) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An unknown key falls through to the hash icon, while "ssh", for example, shows the
            // terminal icon.
            IconBadge(detailIcon(row.key), Lp.cyan, size = 36.dp)
            Spacer(Modifier.width(12.dp))
            // Weight 1f gives the text column the space left after the badge and the copy button,
            // so long values get ellipsized instead of pushing the button out.
            Column(modifier = Modifier.weight(1f)) {
                Text(row.title, style = MaterialTheme.typography.bodySmall, color = Lp.faint, maxLines = 2)
                Text(
                    row.value,
                    style = MaterialTheme.typography.bodyLarge,
                    color = Lp.ink,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // The green tag and its spacer appear only for rows flagged youAreOn.
                if (row.youAreOn) {
                    Spacer(Modifier.height(4.dp))
                    Tag("You're on it", Lp.green)
                }
            }
            TouchIconButton(onClick = onCopy) {
                Icon(
                    LpIcons.copy,
                    contentDescription = "Copy ${row.label}",
                    tint = Lp.cyan,
                    modifier = Modifier.size(18.dp),
                )
            }
        }
    }
}
