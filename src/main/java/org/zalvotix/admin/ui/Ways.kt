/*
 * Shows a sheet that lists every way (panel address) to a server, sorted by kind, probes them, and
 * gives each row its reachability text and an action. `kindOf` decides each way's kind and sets
 * the sort order. The probe result is kept in remembered state, null until it arrives. That state
 * drives the spinners, the computed default way and which rows can be tapped. In first-time mode
 * the radio pick is stored with `setDefaultWay` before `open` is called; otherwise a row opens
 * directly and "Make default" stores a way without closing.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.WayProbe
import org.zalvotix.admin.app.WayState
import org.zalvotix.admin.model.Server

/**
 * The kind of a way. For a backup server the backup panel's own word for the
 * way wins; otherwise it is read from the address itself.
 */
private fun kindOf(controller: Controller, server: Server, url: String): WayKind =
    controller.backupPanel.kinds[url.trimEnd('/')]
        ?.takeIf { controller.backupServers.isBackupServer(server) }
        ?: WayKind.of(url)

/**
 * Lists every way to a server's panel, probes them, and lets the user open one
 * or make it the default.
 *
 * With [firstTime] the sheet asks "How should this open?": rows pick a way with
 * a radio button and "Open" stores the picked way as default before opening it.
 * Otherwise tapping a row opens that way and "Make default" stores it.
 */
@Composable
fun WaysSheet(
    c: Controller,
    s: Server,
    title: String,
    close: () -> Unit,
    firstTime: Boolean = false,
    open: (String) -> Unit,
) {
    // Every `WayKind` value is in this list, so `indexOf` gives each way its rank in declaration
    // order.
    val kinds = WayKind.values().toList()
    // Ordered by how the way reaches the server, in the order of [WayKind].
    val ways = c.pair.panelWays(s)
    // `sortedBy` is stable, so ways of the same kind keep the order `panelWays` returned. For
    // example, ways x (rank 2), y (rank 0) and z (rank 2) become y, x, z.
    val sorted =
        ways.sortedBy { url ->
            kinds.indexOf(kindOf(c, s, url))
        }
    // Remembered without a key, so when `ways` changes the earlier map stays shown until the
    // restarted effect writes a new one.
    var state by remember { mutableStateOf<Map<String, WayState>?>(null) }
    // Keyed on `ways` by equality. The probe reruns only when the list of addresses changes, not
    // on every recomposition.
    LaunchedEffect(ways) {
        state = c.pair.probe(s, ways)
    }
    // Null while the probe is still running.
    val works = state?.filterValues { it == WayState.UP }?.keys
    // True if any listed way, whatever its probe state, is VPN or HOME. `WayProbe` gets this so a
    // row's wording can depend on the server having a private way at all.
    val hasPrivateWay =
        ways.any {
            val kind = kindOf(c, s, it)
            kind == WayKind.VPN || kind == WayKind.HOME
        }
    // The panel's current address, unless the probe found it down: then the
    // first way, in listed order, that answered.
    val current = c.pair.panelAddress(s)
    // With current A down and sorted ways [B up, A], the default becomes B. If no way is up it
    // stays A. While pending it is always the current address.
    val defaultWay =
        if (works != null && current !in works) {
            sorted.firstOrNull { it in works } ?: current
        } else {
            current
        }
    // The way picked with the radio buttons; until then the default.
    var chosen by remember { mutableStateOf<String?>(null) }
    // Until the user picks, `picked` follows `defaultWay`, so the preselected radio can move when
    // the probe finishes.
    val picked = chosen ?: defaultWay

    // First-time mode replaces the caller's title with the question.
    val heading = if (firstTime) "How should this open?" else title

    LpSheet(
        title = heading,
        subtitle = s.name,
        onClose = close,
        actions = {
            if (firstTime) {
                // The explanation button appears only in first-time mode.
                InfoButton(
                    "How should this open?",
                    "Pick the address the app opens. We've chosen the one that works best now. You can change it any time from the \u22ef on this button.",
                )
            }
        },
        icon = LpIcons.link,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            sorted.forEachIndexed { index, way ->
                val kind = kindOf(c, s, way)
                // Every row is pending until the whole probe returns.
                val pending = works == null
                // A way missing from the map, or any way while pending, is treated as `DOWN` here.
                val ws = state?.get(way) ?: WayState.DOWN
                // Requires a finished probe, so pending rows are not greyed out or locked.
                val unreachable = works != null && ws == WayState.DOWN
                // Computed even while pending but shown only once the probe is done.
                val say = WayProbe.line(ws, kind, hasPrivateWay)
                // A VPN way that is down can't be opened from the app: the row
                // isn't tappable and offers to turn the VPN on instead.
                val needVpn = unreachable && kind == WayKind.VPN
                // In first-time mode a row tap only changes the pick. Otherwise it closes the
                // sheet before handing the way to `open`.
                EntryBox(
                    false,
                    if (needVpn) {
                        Modifier
                    } else {
                        Modifier.clickable(role = Role.Button) {
                            if (firstTime) chosen = way else {
                                close()
                                open(way)
                            }
                        }
                    },
                    divider = index > 0,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Unreachable rows get a faint badge and muted label.
                        IconBadge(kind.icon, if (unreachable) Lp.faint else Lp.cyan, 36.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text(
                                kind.label,
                                style =
                                    MaterialTheme.typography.bodyLarge
                                        .copy(fontWeight = FontWeight.SemiBold),
                                color = if (unreachable) Lp.muted else Lp.ink,
                            )
                            OneLine(
                                way.substringAfter("://").trimEnd('/'),
                                MaterialTheme.typography.bodySmall,
                                Lp.faint,
                            )
                            // A working domain that isn't seamless shows the
                            // panel's own sign-in screen.
                            if (!pending && kind == WayKind.DOMAIN && !(s.paired?.seamlessDomain ?: false) &&
                                ws == WayState.UP
                            ) {
                                // An unpaired server counts as not seamless, so its working domain
                                // rows show this line.
                                Text(
                                    text = "Asks you to sign in",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = Lp.faint,
                                )
                            }
                            when {
                                // Takes precedence over the probe's own line, so a down VPN way
                                // shows only the call to turn the VPN on.
                                needVpn ->
                                    Text(
                                        text = "Turn on the VPN first",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = Lp.amber,
                                    )
                                !pending && say != null ->
                                    Text(
                                        text = say,
                                        style = MaterialTheme.typography.bodySmall,
                                        color =
                                            if (!WayProbe.isByDesign(ws, kind, hasPrivateWay) &&
                                                ws != WayState.ANSWERS
                                            ) {
                                                // Amber marks a state that is not by design for this
                                                // kind and is not `ANSWERS`; such states read as a
                                                // warning rather than a plain note.
                                                Lp.amber
                                            } else {
                                                Lp.faint
                                            },
                                    )
                            }
                        }
                        Spacer(Modifier.width(8.dp))
                        // The first matching branch wins. The spinner hides every action while
                        // pending, then come the VPN button, the radio, the Default tag, and
                        // finally "Make default".
                        when {
                            pending ->
                                CircularProgressIndicator(
                                    Modifier.size(20.dp),
                                    color = Lp.cyan,
                                    strokeWidth = 2.dp,
                                )
                            needVpn ->
                                PillButton(
                                    "Turn on",
                                    LpIcons.shield,
                                    {
                                        // The sheet closes before the app screen switches to
                                        // networks, so it is not left open over the new screen.
                                        close()
                                        c.screen = Screen.Networks
                                    },
                                    Modifier,
                                    PillStyle.POSITIVE,
                                )
                            firstTime -> {
                                // Marks the computed default, which may differ from the radio the
                                // user has picked.
                                if (way == defaultWay) Tag("Default")
                                Spacer(Modifier.width(8.dp))
                                // Unreachable ways cannot be picked by the radio itself; selection
                                // follows `picked`, so it starts on the default.
                                RadioButton(
                                    selected = way == picked,
                                    onClick = { chosen = way },
                                    enabled = !unreachable,
                                    colors =
                                        RadioButtonDefaults.colors(
                                            selectedColor = Lp.cyan,
                                            unselectedColor = Lp.muted,
                                        ),
                                )
                            }
                            // Outside first-time mode the default way shows a tag instead of a
                            // button. Other rows get "Make default", disabled when unreachable,
                            // which stores the way without closing the sheet.
                            way == defaultWay -> Tag("Default")
                            else ->
                                PillButton(
                                    "Make default",
                                    null,
                                    { c.pair.setDefaultWay(s, way) },
                                    Modifier,
                                    PillStyle.PRIMARY,
                                    !unreachable,
                                    true,
                                )
                        }
                    }
                }
            }
        }
        if (firstTime) {
            // The label shows "Checking…" until the probe returns. On tap, a missing pick falls
            // back to the first sorted way. The way is saved as default before the sheet closes
            // and opens it, so later opens reuse it.
            ButtonRow(
                listOf(
                    Btn(
                        if (works == null) "Checking\u2026" else "Open",
                        if (works == null) LpIcons.clock else LpIcons.external,
                        PillStyle.POSITIVE,
                        onClick = {
                            val way = picked ?: sorted.first()
                            c.pair.setDefaultWay(s, way)
                            close()
                            open(way)
                        },
                    ),
                ),
            )
        }
    }
}
