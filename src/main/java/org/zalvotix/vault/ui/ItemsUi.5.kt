package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp

/**
 * A labeled field inside the detail view — holds the decrypted plaintext (passed in), plus an
 * eye toggle to reveal/hide a `secret` value (default hidden) and a copy button. Never fetches
 * anything; it just renders what it's given.
 */
@Composable
internal fun FieldBox(
    label: String,
    value: String,
    secret: Boolean = false,
    mono: Boolean = false,
    copy: ((String) -> Unit)? = null,
    enabled: Boolean = false,
) {
    // Held above the layout switch, so a revealed secret stays revealed when the width crosses the
    // breakpoint. It starts hidden on each new composition, and plain remember does not restore it
    // after the activity is recreated.
    var shown by remember { mutableStateOf(false) }
    EntryBox(enabled = enabled) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Narrow (phone) → stack the label and the value+icons row vertically.
            // Wide (desktop) → side-by-side arrangement.
            val stacked = maxWidth < Phone
            if (stacked) {
                Column {
                    Text(label, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                    Row(
                        Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Weight lets the value take only the width the icon buttons leave, so
                        // long values shrink instead of pushing the icons off the row.
                        SelectionContainer(Modifier.weight(1f)) {
                            // The mask has a fixed length whatever the value is, so a hidden
                            // secret's length is not shown. Narrow layouts cap the value at two
                            // lines with an ellipsis, but the full text is still copied.
                            Text(
                                if (secret && !shown) "•••••••••••••" else value,
                                color = Lp.ink,
                                fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The eye toggle appears only for secrets. For plain fields the shown
                        // state is never read.
                        if (secret) {
                            IconButton(onClick = { shown = !shown }) {
                                Icon(
                                    if (shown) MaterialSymbols.visibility_off else MaterialSymbols.visibility,
                                    contentDescription = if (shown) "Hide" else "Show",
                                    tint = Lp.muted,
                                )
                            }
                        }
                        if (copy != null) {
                            // Copy always passes the real value, even while it is masked, so
                            // copying never requires revealing it.
                            IconButton(onClick = { copy(value) }) {
                                Icon(MaterialSymbols.content_copy, contentDescription = "Copy", tint = Lp.muted)
                            }
                        }
                    }
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(label, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                        SelectionContainer {
                            // Unlike the stacked layout, this has no line limit, so wide layouts
                            // wrap the whole value.
                            Text(
                                if (secret && !shown) "•••••••••••••" else value,
                                color = Lp.ink,
                                fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
                            )
                        }
                    }
                    if (secret) {
                        IconButton(onClick = { shown = !shown }) {
                            Icon(
                                if (shown) MaterialSymbols.visibility_off else MaterialSymbols.visibility,
                                contentDescription = if (shown) "Hide" else "Show",
                                tint = Lp.muted,
                            )
                        }
                    }
                    if (copy != null) {
                        IconButton(onClick = { copy(value) }) {
                            Icon(MaterialSymbols.content_copy, contentDescription = "Copy", tint = Lp.muted)
                        }
                    }
                }
            }
        }
    }
}

/** A long-text block with a label above it. */
@Composable
internal fun NoteBox(label: String, text: String, enabled: Boolean) {
    EntryBox(enabled = enabled) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            SelectionContainer { Text(text, color = Lp.ink) }
        }
    }
}
