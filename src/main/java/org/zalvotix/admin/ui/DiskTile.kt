/*
 * Shows a server's disk page and the single-mount meter it stacks at the top. DiskScreen finds the
 * server by id and sends the app Home if it is gone. It then starts the disk hub's reads once per
 * server id and draws mount tiles, step and note lines, and a block chosen by the hub view's
 * phase. When ready, that block holds the auto-clear switch, the safe-to-clear list and the
 * biggest items, and every action goes back to the hub. The hub's `sure` flag is shared state
 * between the switch and the confirm dialog.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DiskPhase
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.status.DiskUse
import org.zalvotix.admin.status.Fmt

/** Disk usage of one mount, with the mount point and its size. */
internal class DiskTile(private val d: DiskUse) {
    /**
     * Fills the meter to pct / 100, so 73% gives 0.73, and tints it by the same percent.
     */
    @Composable
    operator fun invoke(m: Modifier) = Meter(
        LpIcons.drive, "Disk", "${d.pct}%", "${d.mount} · ${Fmt.size(d.sizeKb)}",
        d.pct / 100f, fillTint(d.pct), m,
    )
}

/**
 * A server's disk: each mount's use, then what is safe to clear and what takes the most space.
 * The clearing runs on the server through the disk hub.
 */
@Composable
fun DiskScreen(c: Controller, serverId: String) {
    // A server no longer in the list sends the app back Home.
    val server = c.servers.firstOrNull { it.id == serverId }
    // Returning right after the screen switch keeps the rest of the body from running with no
    // server.
    if (server == null) {
        c.screen = Screen.Home
        return
    }
    val hub = c.disk
    // Keyed on serverId, so it runs again only when the id changes; a cached view is kept and only
    // the refresh button fetches again.
    LaunchedEffect(serverId) {
        if (hub.view(serverId) == null) hub.refresh(server)
        if (c.diskGrow.stale(server)) c.diskGrow.refresh(server)
    }
    // Stays null until the hub has a view for this server, which the phase switch below treats as
    // loading.
    val v = hub.view(serverId)
    Column(Modifier.fillMaxSize()) {
        Page {
            // The refresh button shows as busy while the view is loading.
            Header("Disk space", server.name, { c.goBack() }, LpIcons.drive, actions = {
                RoundIconButton(LpIcons.refresh, "Check again", v?.phase == DiskPhase.LOADING, { hub.refresh(server) })
            })
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                // Draws no tiles when no status has arrived for this server yet.
                c.status[serverId]?.disks?.forEach { d -> DiskTile(d)(Modifier.fillMaxWidth()) }
                // New disk space waiting leads to its page.
                c.diskGrow.needsRow(server)?.let { (title, why) ->
                    LpCard { PageRow(LpIcons.drive, title, why, TileTone.GREEN, onClick = { c.diskGrow.open(server) }) }
                }
                hub.steps[serverId]?.let { NoteLine(it, Lp.cyan, LpIcons.clock) }
                hub.notes[serverId]?.let { NoteLine(it, Lp.muted, LpIcons.infoCircle) }
                // A null phase means no view yet, so it is shown the same as loading.
                when (v?.phase) {
                    null, DiskPhase.LOADING -> NoteLine("Reading what fills the disk\u2026", Lp.cyan, LpIcons.clock)
                    DiskPhase.FAILED -> NoteLine(v.message, Lp.red, LpIcons.warn)
                    DiskPhase.OLD -> NoteLine("Couldn't read what fills the disk.", Lp.muted, LpIcons.infoCircle)
                    DiskPhase.READY -> {
                        v.usage?.let { u ->
                            LpCard {
                                // Switching on only raises `sure` to open the confirm dialog;
                                // switching off calls setAuto at once, and the switch is disabled
                                // while a change is in progress.
                                SwitchRow(
                                    LpIcons.trash, "Clear space by itself", "When the disk is ${u.autoPercent}% full",
                                    u.autoOn, { on -> if (on) hub.sure = true else hub.setAuto(server, false) },
                                    enabled = !hub.autoBusy,
                                )
                                // The notice stays until "Got it" passes the same item to
                                // autoNoted.
                                hub.autoNote(server)?.let { b ->
                                    NoteLine("${b.title} is cleared by itself.", Lp.muted, LpIcons.infoCircle, b.why.ifBlank { null })
                                    PillButton("Got it", LpIcons.check, { hub.autoNoted(server, b) }, style = PillStyle.OUTLINED)
                                }
                            }
                            // Turning it on asks first; turning it off doesn't.
                            if (hub.sure) ConfirmDialog(
                                "Clear space by itself?",
                                "When the disk is ${u.autoPercent}% full, ${server.name} clears what is safe to clear without asking.",
                                "Turn on", { hub.sure = false; hub.setAuto(server, true) },
                            ) { hub.sure = false }
                        }
                        if (v.safe.isNotEmpty()) LpCard {
                            // safeBytes is divided by 1024 to give kilobytes, the unit the other
                            // Fmt.size calls here pass, so 2,097,152 bytes goes in as 2048.
                            CardTitle(LpIcons.trash, "Safe to clear", Fmt.size(v.safeBytes / 1024)) {}
                            v.safe.forEach { item ->
                                PageRow(
                                    icon = LpIcons.trash, title = item.title, subtitle = item.line,
                                    tone = TileTone.GREEN, onClick = { hub.clearOne(server, item.id) },
                                )
                            }
                            // Disabled while a clear is running for this server, so a second
                            // clear-all can't start on top of it.
                            PillButton(
                                "Clear all", LpIcons.trash, { hub.clearAll(server) }, Modifier.fillMaxWidth(),
                                PillStyle.FILLED, enabled = !hub.cleaning(serverId),
                            )
                        }
                        if (v.bigger.isNotEmpty()) LpCard {
                            CardTitle(LpIcons.drive, "What takes the space", null) {}
                            // A block reason replaces the subtitle. Amber appears only when the
                            // item can be done and nothing blocks it, otherwise blue, yet a tap
                            // always goes to doBigger.
                            v.bigger.forEach { b ->
                                PageRow(
                                    icon = LpIcons.drive, title = b.title, subtitle = b.blockedWhy.ifBlank { b.line },
                                    tone = if (b.canDo && b.blockedWhy.isBlank()) TileTone.AMBER else TileTone.BLUE,
                                    onClick = { hub.doBigger(server, b) },
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
