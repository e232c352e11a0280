/*
 * Renders the list of enrolled devices and a bottom sheet that revokes one device's key and VPN
 * device across servers. DeviceRegisterRows draws one row per device. Every device except the
 * current one gets a Revoke button that calls revoke.open(d), and the single RevokeSheet appears
 * whenever revoke.device is non-null. The sheet reads revoke.phase and revoke.rows, draws each
 * server through RevokeRowView and LineView, and launches apply or retry in a coroutine scope tied
 * to the sheet. Both Done and the sheet's own close call revoke.close().
 */
package org.zalvotix.admin.ui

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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.RevokeHub.Phase
import org.zalvotix.admin.app.RevokeRow
import org.zalvotix.admin.health.RevokeLine
import org.zalvotix.admin.health.RevokeState
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.model.plural

/**
 * The device list (each card other than this device's carries its own Revoke
 * button), plus the [RevokeSheet] for the device being revoked.
 */
@Composable
fun DeviceRegisterRows(c: Controller, devices: List<EnrolledDevice>) {
    val revoke = c.revoke
    devices.forEachIndexed { i, d ->
        val own = revoke.isThisDevice(d)
        ListRowItem(
            icon = if (d.platform == "android") LpIcons.phone else LpIcons.server,
            tint = if (own) Lp.green else Lp.cyan,
            first = i == 0,
            action = {
                if (!own) PillButton(
                    "Revoke",
                    LpIcons.shield,
                    { revoke.open(d) },
                    Modifier,
                    style = PillStyle.DANGER,
                )
            },
        ) {
            OneLine(d.name, MaterialTheme.typography.bodyLarge)
            // listOfNotNull drops the null prefix for other devices, so only the own device's line
            // starts with "This device · " before the server count text.
            Text(
                listOfNotNull(if (own) "This device" else null, plural(d.servers.size, "server"))
                    .joinToString(" · "),
                color = Lp.faint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    // One sheet, open at most once, whichever card asked.
    revoke.device?.let { RevokeSheet(c, it) }
}

/**
 * Amber marks rows that are pending or need attention (will remove, older server, no answer), and
 * red marks refusals and failures.
 */
private fun RevokeState.rowTint(): Color = when (this) {
    RevokeState.DONE -> Lp.green
    RevokeState.WILL_REMOVE, RevokeState.OLD_SERVER -> Lp.amber
    RevokeState.REFUSED, RevokeState.FAILED -> Lp.red
    RevokeState.UNREACHABLE -> Lp.amber
    RevokeState.NOTHING -> Lp.faint
    RevokeState.CHECKING -> Lp.cyan
}

/**
 * The when has no else branch, so adding a RevokeState value forces an update here and in rowTint.
 */
private fun RevokeState.rowWord(): String = when (this) {
    RevokeState.DONE -> "Removed"
    RevokeState.WILL_REMOVE -> "Will be removed"
    RevokeState.OLD_SERVER -> "Older server"
    RevokeState.REFUSED -> "Stays"
    RevokeState.FAILED -> "Not removed"
    RevokeState.UNREACHABLE -> "Didn't answer"
    RevokeState.NOTHING -> "Not there"
    RevokeState.CHECKING -> "Looking…"
}

@Composable
fun RevokeSheet(c: Controller, d: EnrolledDevice) {
    val revoke = c.revoke
    val scope = rememberCoroutineScope()
    val rows = revoke.rows
    // Both PREVIEWING and WORKING count as busy. This only decides whether an empty row list shows
    // "Looking…" or the no-server note.
    val working = revoke.phase == Phase.PREVIEWING || revoke.phase == Phase.WORKING
    // These are the rows the apply button acts on. For example, rows in WILL_REMOVE, OLD_SERVER
    // and REFUSED give doable = 2.
    val doable = rows.count { it.state == RevokeState.WILL_REMOVE || it.state == RevokeState.OLD_SERVER }
    // These rows can be retried after a run. The count only matters in the DONE phase, where it
    // decides whether "Try again" appears.
    val retry = rows.count { it.state == RevokeState.UNREACHABLE || it.state == RevokeState.FAILED }
    LpSheet(
        title = "Revoke ${d.name}",
        subtitle = "Takes its key and VPN device off your servers",
        onClose = { revoke.close() },
        icon = LpIcons.trash,
    ) {
        NoteLine(
            "Use this if the device is lost or stolen. Its key and VPN device are removed from the servers below.",
            Lp.muted, LpIcons.infoCircle,
        )
        VSpace(6)
        NoteLine(
            "A server never removes the last key that can log in.",
            Lp.muted, LpIcons.infoCircle,
        )
        if (rows.isEmpty() && working) Fact("Looking…", LpIcons.clock)
        if (rows.isEmpty() && !working) {
            NoteLine("There is no server to look at.", Lp.muted, LpIcons.infoCircle)
        }
        if (rows.isNotEmpty()) {
            LpCard {
                rows.forEachIndexed { i, row -> RevokeRowView(row, first = i == 0) }
            }
        }
        // Only READY and DONE draw actions. No button is shown while previewing or working, so
        // apply cannot be started again mid-run from this sheet.
        when (revoke.phase) {
            Phase.READY -> if (doable > 0)
                // The coroutine comes from rememberCoroutineScope, so it is cancelled if the sheet
                // leaves composition before apply returns.
                PillButton(
                    "Revoke on ${plural(doable, "server")}",
                    LpIcons.shield,
                    { scope.launch { revoke.apply() } },
                    Modifier.fillMaxWidth(),
                    PillStyle.DANGER,
                )
            else if (rows.all { it.state == RevokeState.NOTHING })
                // all() is true on an empty list, so READY with no rows also lands here with this
                // message.
                Fact("Nothing to take away: ${d.name} is on none of these servers.", LpIcons.check)
            else Fact("Nothing can be taken away from these servers right now.", LpIcons.infoCircle)
            Phase.DONE -> {
                if (retry > 0) PillButton(
                    "Try again", LpIcons.refresh,
                    { scope.launch { revoke.retry() } },
                    Modifier.fillMaxWidth(), PillStyle.TONAL,
                )
                // Done is always offered once finished, even when some rows failed, and it closes
                // the sheet the same way onClose does.
                PillButton(
                    "Done", LpIcons.check, { revoke.close() },
                    Modifier.fillMaxWidth(), PillStyle.OUTLINED,
                )
            }
            else -> {}
        }
    }
}

@Composable
private fun RevokeRowView(row: RevokeRow, first: Boolean) {
    ListRowItem(
        icon = LpIcons.server,
        tint = row.state.rowTint(),
        first = first,
        action = { Tag(row.state.rowWord(), row.state.rowTint()) },
    ) {
        OneLine(row.server.name, MaterialTheme.typography.bodyLarge)
        row.lines.forEach { LineView(it) }
        // A blank note is skipped. A note turns red only for FAILED or REFUSED rows.
        if (row.note.isNotBlank()) Text(
            row.note,
            color = if (row.state == RevokeState.FAILED || row.state == RevokeState.REFUSED) Lp.red else Lp.faint,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun LineView(line: RevokeLine) {
    Row(verticalAlignment = Alignment.Top) {
        // An icon value of "vpn" picks the shield, and any other value shows the key. A bad line
        // turns both icon and text red.
        Icon(
            if (line.icon == "vpn") LpIcons.shield else LpIcons.key,
            null,
            modifier = Modifier
                .padding(top = 2.dp)
                .size(13.dp),
            tint = if (line.bad) Lp.red else Lp.muted,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            line.text,
            color = if (line.bad) Lp.red else Lp.faint,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
