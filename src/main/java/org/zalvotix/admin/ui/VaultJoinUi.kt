package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.app.VaultJoinRun
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/**
 * The offer to join Vaultwarden and the LibreVault server, its confirmation, and the screen that
 * runs the join. Each button here is one call to the hub.
 */

/**
 * An offer, on the overview, to bring the passwords and the server together.
 *
 * It shows only on the overview section, and only when the hub offers it for this server.
 */
@Composable
internal fun VaultJoinCard(c: Controller, s: Server) {
    val hub = c.vaultJoin

    // Re-checked whenever the server or its reach changes, and only while the server is online.
    LaunchedEffect(s.id, c.reach[s.id]) {
        if (c.reach[s.id] != Reach.ONLINE) return@LaunchedEffect
        // The loop stops as soon as the hub has any status for this server. Changing the server or
        // its reach cancels a pending wait and starts the effect again.
        while (hub.status[s.id] == null) {
            hub.check(s)
            // No status yet: ask again in a minute.
            if (hub.status[s.id] == null) delay(60_000)
        }
    }

    // The effect above comes before this return, so the status check runs on every section, not
    // only on the overview.
    if (c.section != ServerSection.OVERVIEW || !hub.offered(s)) return
    LpCard {
        CardTitle(
            LpIcons.libreVault,
            "Join your two vaults",
            "Passwords in one place",
        )
        IconRow(
            LpIcons.check,
            Lp.green,
            "Every password and key ends up in one place, with automatic backup copies.",
        )
        IconRow(
            LpIcons.key,
            Lp.cyan,
            "The browser extension and the phone app ask for your master password once afterwards.",
        )
        Spacer(Modifier.height(Dim.headerGap))
        PillButton(
            "Join your two vaults so everything is in LibreVault",
            LpIcons.libreVault,
            { hub.ask(s) },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.PRIMARY,
        )
    }
}

/**
 * The confirmation for the server the hub is asking about; nothing is shown while it asks about none.
 */
@Composable
internal fun VaultJoinAsk(c: Controller) {
    val s = c.vaultJoin.asking ?: return
    LpDialog(
        "Join your two vaults?",
        { c.vaultJoin.dismiss() },
        {
            // The join starts for the server held when this dialog was composed.
            PillButton("Join", LpIcons.check, { c.vaultJoin.start(s) }, style = PillStyle.PRIMARY)
        },
    ) {
        Facts(
            "Vaultwarden and the LibreVault server on ${s.name} are backed up first, then stopped for a moment " +
                "while they are joined. Vaultwarden's address keeps working. If anything fails everything is put back. Nothing is deleted.",
        )
    }
}

/**
 * The page the join runs on. An unknown server id sends the user home.
 */
@Composable
fun VaultJoinScreen(c: Controller, serverId: String) {
    val s = c.servers.firstOrNull { it.id == serverId }
    // The route carries only the id, so the server may be gone.
    if (s == null) { c.screen = Screen.Home; return }
    val hub = c.vaultJoin

    // Leaving by any route, including system back or navigation elsewhere, ends the hub's hold on
    // the run. Leaving through the header's back calls leave() here as well, so it runs twice.
    DisposableEffect(serverId) {
        onDispose { hub.leave() }
    }

    Column(Modifier.fillMaxSize()) {
        Page {
            Header("Join your two vaults", s.name, onBack = { hub.leave(); c.goBack() }, icon = LpIcons.libreVault)

            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                // Only a run that belongs to this server is shown here.
                val run = hub.run?.takeIf { it.serverId == serverId }
                VaultJoinBody(c, run)
            }
        }
    }
}

@Composable
fun ColumnScope.VaultJoinBody(c: Controller, run: VaultJoinRun?) {
    // There is no run, or the hub's run belongs to another server.
    if (run == null) {
        PageState(null, "Nothing is happening", "Open a server that has Vaultwarden and the LibreVault server to join them.", Lp.cyan)
        PillButton("Done", LpIcons.check, { c.goBack() }, modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
        return
    }

    // Each outcome has its own title and colour, so a new outcome needs its own branch here.
    when (run.outcome) {
        // Still running: no outcome yet.
        VaultJoinRun.Outcome.NONE -> PageState(
            null,
            "Joining your two vaults…",
            "The passwords on ${run.serverName} are being joined. If anything fails, everything goes back. Nothing is deleted.",
            Lp.cyan,
        )
        VaultJoinRun.Outcome.DONE -> PageState(
            null,
            "Your two vaults are joined",
            run.message,
            Lp.green,
        )
        VaultJoinRun.Outcome.ALREADY -> PageState(
            null,
            "Already joined",
            run.message,
            Lp.green,
        )
        VaultJoinRun.Outcome.ROLLED_BACK -> PageState(
            null,
            "Stopped · nothing was changed",
            run.message,
            Lp.amber,
        )
        VaultJoinRun.Outcome.REFUSED -> PageState(
            null,
            "Not joined",
            run.message,
            Lp.amber,
        )
        VaultJoinRun.Outcome.OLD -> PageState(
            null,
            "This server needs an update",
            run.message,
            Lp.amber,
        )
        VaultJoinRun.Outcome.UNKNOWN -> PageState(
            null,
            "Check where it stands",
            run.message,
            Lp.amber,
        )
    }

    if (run.steps.isNotEmpty()) {
        LpCard {
            // With a positive total, 3 steps recorded out of 5 read "3 of 5". A total of zero or
            // less shows "In this order".
            val where = run.total.takeIf { it > 0 }?.let { "${run.steps.size} of $it" } ?: "In this order"
            CardTitle(LpIcons.list, "Steps", where)
            Spacer(Modifier.height(Dim.headerGap))
            run.steps.forEachIndexed { i, step ->
                val isLast = i == run.steps.lastIndex
                // Only the last step can have failed or still be running.
                val failed = isLast && run.finished && !run.ok
                val live = isLast && run.running
                // The flag marks the first entry so it can be drawn differently from the ones that
                // follow.
                EntryBox(i == 0) {
                    IconRow(
                        if (failed) LpIcons.infoCircle else LpIcons.check,
                        when {
                            failed -> Lp.amber
                            live -> Lp.cyan
                            else -> Lp.green
                        },
                        step.label,
                    )
                }
            }
        }
    }

    // The device note and the LibreVault button appear only for a run that succeeded.
    if (run.ok) {
        LpCard {
            NoteLine(
                "Connecting your devices is the last piece: point the browser extension and the phone app at this " +
                    "server's address, and their connection switches over in one move.",
                Lp.cyan,
                LpIcons.infoCircle,
            )
        }
    }

    // Shown only when the LibreVault server's earlier data was kept somewhere.
    run.keptData?.let { name ->
        LpCard {
            NoteLine(
                "The LibreVault server's own data from before was kept in $name.",
                Lp.cyan,
                LpIcons.infoCircle,
            )
        }
    }

    if (run.ok) {
        PillButton(
            "Open LibreVault",
            LpIcons.libreVault,
            {
                LibreVaultNeeded.unlock(c)
            },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.PRIMARY,
        )
    }

    // Done appears only once the run has finished, so the page cannot be closed this way while the
    // join is still going. It lets go of the run before navigating back.
    if (run.finished) {
        PillButton(
            "Done",
            LpIcons.check,
            { c.vaultJoin.leave(); c.goBack() },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.POSITIVE,
        )
    }
}
