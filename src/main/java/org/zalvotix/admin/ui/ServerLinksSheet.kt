/*
 * Two sheets edit one server's details. The links sheet keeps its rows in a Compose state list
 * seeded from the server's links, changes rows in place as fields change, and on Save hands the
 * whole list to the controller's saveLinks. A false result there sets an error line and keeps the
 * sheet open; true closes it. The note sheet holds one text state and on Save writes a copy of the
 * server with that note through upsert, then closes. Both remember their state by server id, so
 * showing another server starts over from its saved values.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.PanelLink
import org.zalvotix.admin.model.Server

/** A server's links, one row each (a label and an address; one empty row when there is none yet); Save keeps them all
 *  or, when an address can't be read, none. */
@Composable
fun ServerLinksSheet(c: Controller, s: Server, close: () -> Unit) {
    // Spreading into a state list makes adding, removing and replacing rows recompose the sheet; a
    // blank row gives a new server a field to type into at once.
    val rows = remember(s.id) { mutableStateListOf(*s.links.ifEmpty { listOf(PanelLink("", "")) }.toTypedArray()) }
    // Null means no failed save yet; it is reset along with the rows when the server id changes.
    val error = remember(s.id) { mutableStateOf<String?>(null) }
    LpSheet(
        title = "Links",
        subtitle = s.name,
        onClose = close,
        icon = LpIcons.link,
        footer = {
            PillButton(
                label = "Save",
                icon = LpIcons.check,
                onClick = {
                    error.value = if (c.saveLinks(s.id, rows.toList())) null
                        else "One of these addresses isn't a web address, so nothing was saved."
                    if (error.value == null) close()
                },
                modifier = Modifier.fillMaxWidth(),
            )
        },
    ) {
        rows.forEachIndexed { i, link ->
            EntryBox(false) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Row i is replaced by a copy rather than changed in place, because replacing
                    // an element is the kind of change the state list reports.
                    LpField("Label", link.label, { rows[i] = rows[i].copy(label = it) }, modifier = Modifier.weight(1f))
                    // Once row i is removed, the later rows move up one index when the list
                    // recomposes; removing every row leaves an empty list for Save.
                    TouchIconButton(onClick = { rows.removeAt(i) }) {
                        Icon(LpIcons.trash, contentDescription = "Remove this link", tint = Lp.red)
                    }
                }
                LpField("Address", link.url, { rows[i] = rows[i].copy(url = it) }, placeholder = "https://")
            }
        }
        // Appends a blank row at the end.
        PillButton("Add a link", LpIcons.plus, onClick = { rows += PanelLink("", "") }, style = PillStyle.OUTLINED)
        // Shown only after a Save that failed.
        error.value?.let { Text(it, color = Lp.red, style = MaterialTheme.typography.bodySmall) }
    }
}

/** A server's note: free text, kept with the server. */
@Composable
fun ServerNoteSheet(c: Controller, s: Server, close: () -> Unit) {
    // Starts from the saved note and starts over whenever the server id changes.
    val text = remember(s.id) { mutableStateOf(s.notes) }
    LpSheet(
        title = "Note",
        subtitle = s.name,
        onClose = close,
        icon = LpIcons.notes,
        footer = {
            PillButton(
                label = "Save",
                icon = LpIcons.check,
                onClick = { c.upsert(s.copy(notes = text.value)); close() },
                modifier = Modifier.fillMaxWidth(),
            )
        },
    ) {
        // Multi-line, at least four lines tall, so longer notes stay readable.
        LpField("Note", text.value, { text.value = it }, singleLine = false, minLines = 4)
    }
}
