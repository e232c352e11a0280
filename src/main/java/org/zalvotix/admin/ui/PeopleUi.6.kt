package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

/**
 * Null means the last run raised no error, or that no run has finished yet.
 */
private fun readOldCopiesResult(state: MutableState<String?>): String? = state.value

/** Remove the old copies on the server. Gives feedback either way: how many copies
 *  were removed, or the error. */
private fun removeOldCopiesClick(
    controller: org.zalvotix.admin.app.Controller,
    server: Server,
    open: androidx.compose.runtime.MutableState<Boolean>,
    running: androidx.compose.runtime.MutableState<Boolean>,
    result: androidx.compose.runtime.MutableState<String?>,
) {
    // The confirm dialog closes before the removal starts, and the running flag stays on until the
    // callback clears it, whatever the outcome.
    setOldCopiesOpen(open, false)
    setOldCopiesRunning(running, true)
    controller.pair.removeOldCopies(server) { copies, err ->
        setOldCopiesRunning(running, false)
        // The result holds the error, or null on success, so a new run always replaces an earlier
        // error instead of leaving it on screen.
        setOldCopiesResult(result, err)
        if (err == null) {
            // The count is reported only when there is no error; on failure the error in the
            // result is the only feedback.
            controller.say("Removed ${plural(copies, "old copy", "old copies")}.")
        }
    }
}


/** A foldable list of devices for one person. The whole header row (title, line and
 *  chevron) toggles the fold; the add button is its own tap target. When expanded it
 *  shows the devices section and, if `more` is set, one quiet line to their apps, root
 *  login and Remove. The add pill shows a clock while the invite is being made. */
@Composable
fun PersonFold(
    selected: Boolean,
    title: String,
    line: String,
    tint: Color,
    open: Boolean,
    toggle: () -> Unit,
    add: (() -> Unit)?,
    more: (() -> Unit)?,
    adding: Boolean = false,
    addEnabled: Boolean = true,
    addLabel: String = "Add device",
    devices: @Composable ColumnScope.() -> Unit,
) {
    EntryBox(selected) {
        // whole header row toggles; the add button (if any) is its own tap target
        Row(Modifier.fillMaxWidth()
                .clickable(role = Role.Button, onClickLabel = if (open) "Hide devices" else "Show devices", onClick = toggle),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(LpIcons.user, null, tint = tint, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(12.dp))
            // The weight lets the text take whatever width is left, so the pill and chevron keep
            // their size and long text wraps within two lines.
            Column(Modifier.weight(1f)) {
                OneLine(title, MaterialTheme.typography.bodyLarge)
                Text(line, color = Lp.faint, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            }
            if (add != null) {
                Spacer(Modifier.width(8.dp))
                // While adding, the label and icon change to show that the invite is in progress.
                PillButton(
                    if (adding) "Making invite…" else addLabel,
                    if (adding) LpIcons.clock else LpIcons.plus,
                    add,
                    Modifier,
                    PillStyle.PRIMARY,
                    addEnabled,
                    true,
                )
            }
            Spacer(Modifier.width(4.dp))
            Icon(if (open) LpIcons.chevronUp else LpIcons.chevronDown,
                 if (open) "Hide devices" else "Show devices",
                 tint = Lp.muted, modifier = Modifier.size(22.dp))
        }
        if (open) {
            VSpace(10)
            // The 32dp start inset is the 20dp icon plus the 12dp spacer, so the device rows line
            // up under the title.
            Column(Modifier.fillMaxWidth().padding(start = 32.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                devices()
                if (more != null) {
                    Text("Their apps, root login and Remove", color = Lp.cyan,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.padding(top = 6.dp).clickable(role = Role.Button, onClick = more))
                }
            }
        }
    }
}
