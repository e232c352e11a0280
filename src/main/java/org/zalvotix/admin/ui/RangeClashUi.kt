package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * A note under a server whose private network range clashes with one this
 * device uses, with an offer to move it to a new range.
 *
 * Shows nothing when there is no clash. The move is offered only when the
 * server isn't paired as a member and there is an SSH link to it.
 */
@Composable
fun RangeClashNote(c: Controller, s: Server) {
    // The early return comes before the remember calls. When the clash clears, asking and result
    // leave composition, so a later clash starts with the sheet closed and no old message.
    val clash = c.rangeClash.clashOf(s) ?: return
    var asking by remember { mutableStateOf(false) }
    // Holds the text that newRange returns, and null shows no line. It is cleared before each try
    // so an earlier message doesn't stay on screen.
    val result = remember { mutableStateOf<String?>(null) }
    // not for a member's pairing, and only with an SSH link to the server
    val fixable = s.paired?.isMember != true && c.hasSsh(s)

    VSpace(10)
    NoteLine(
        c.rangeClash.words(clash),
        Lp.amber,
        LpIcons.warn,
    )
    // Any non-null result is shown in red with a warning icon.
    result.value?.let {
        VSpace(6)
        NoteLine(it, Lp.red, LpIcons.warn)
    }
    if (fixable) {
        VSpace(10)
        // The label reads "Moving…" only while busy equals this server's id. The button can still
        // be pressed then.
        ButtonRow(
            listOf(
                Btn(
                    if (c.rangeClash.busy == s.id) "Moving…" else "New range",
                    LpIcons.refresh, PillStyle.POSITIVE, onClick = { asking = true },
                ),
            ),
        )
    }

    if (asking) {
        ExplainSheet(
            LpIcons.shield,
            "New range for ${s.name}",
            "Move its private network",
            listOf(
                "${s.name}'s private network (${clash.mine}) uses the same addresses as ${clash.other}. " +
                    "When two networks share addresses, only one of them can work.",
                "This moves ${s.name}'s private network to a free range, clear of what this device uses. " +
                    "Nothing else on ${s.name} changes.",
            ),
            listOf(
                LpIcons.refresh to "This device's tunnel is updated to the new range by itself.",
                LpIcons.users to "Other devices on ${s.name} get their new settings the same way a key refresh reaches them, and are told.",
            ),
            listOf(
                Btn(
                    "New range", LpIcons.refresh, PillStyle.POSITIVE,
                    onClick = {
                        asking = false
                        result.value = null
                        c.scope.launch {
                            // This runs in c.scope rather than in this composable, so it keeps
                            // going after the sheet closes. Its answer lands in result.
                            result.value = c.rangeClash.newRange(s)
                        }
                    },
                ),
                Btn("Keep as it is", null, PillStyle.PRIMARY, onClick = { asking = false }),
            ),
            { asking = false },
        )
    }
}
