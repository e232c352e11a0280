package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.RestartPhase
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.PartnerApps
import org.zalvotix.admin.platform.SecretsStatus

/*
 * Readiness gates, shared across screens: the "Checking…" banner, the
 * section hold while a server is still being checked, the
 * LibreVault-locked screen + its top bar, and the page-box shown while a
 * task is paused on the vault.
 */

@Composable
fun CheckingBanner(controller: Controller, server: Server) {
    // An unreachable server gets only the note and returns early, so the progress bar never shows
    // for it.
    if (Gate.cantReach(controller, server) != null) {
        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            NoteLine(
                Gate.cantReach(controller, server)!!,
                Lp.muted,
                LpIcons.wifi,
                Gate.cantReachWhy(controller, server),
            )
        }
        return
    }
    if (!Gate.checking(controller, server)) return
    val (done, total) = Gate.progress(controller, server)
    Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text(
            Gate.line(controller, server),
            color = Lp.muted,
            fontSize = 13.sp,
            modifier = Modifier.semantics { contentDescription = Gate.line(controller, server) },
        )
        // This is the share of checks done. For example, 3 of 4 done gives 0.75.
        LinearProgressIndicator(
            progress = { done.toFloat() / total.toFloat() },
            color = Lp.cyan,
            trackColor = Lp.cyan.copy(alpha = 0.18f),
            modifier = Modifier.fillMaxWidth().height(3.dp),
        )
    }
}

/**
 * Wraps a server-dependent section. While the server is being checked the
 * body is shown dimmed and can't be interacted with, under a status row
 * that says what it is waiting for.
 */
@Composable
fun HeldSection(
    controller: Controller,
    server: Server,
    content: @Composable () -> Unit,
) {
    // The body moves between the two branches below with its state, so a sheet it holds open keeps
    // what it shows when the check ends.
    val latest = rememberUpdatedState(content)
    val body = remember { movableContentOf { latest.value() } }
    // When the server is not being checked, the content is drawn as is, with no wrapper or status
    // row.
    if (!Gate.checking(controller, server)) {
        body()
        return
    }
    // When the vault is paused the status row shows the lock and an unlock
    // button, unless the vault is already opening.
    val paused = controller.vaultPaused()
    // Opening is ignored unless paused, so a vault that is opening but not paused shows the plain
    // checking row.
    val opening = paused && controller.vaultOpening()
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().insetGlass()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // While the vault is opening, the loading dot replaces the lock. The unlock button is
            // hidden too.
            if (paused && !opening) {
                Icon(
                    LpIcons.lock, contentDescription = null,
                    tint = Lp.amber, modifier = Modifier.size(18.dp),
                )
            } else {
                LoadingDot(size = 18.dp)
            }
            Column(Modifier.weight(1f)) {
                // The second line below is the same whether the row is paused or checking.
                Text(
                    if (paused) controller.vaultPausedLine() else "Checking ${server.name}…",
                    color = Lp.ink, fontSize = 14.sp,
                )
                Text("This part opens as soon as they're done.", color = Lp.muted, fontSize = 12.sp)
            }
            if (paused && !opening) {
                PillButton(
                    "Unlock LibreVault", LpIcons.lock,
                    { LibreVaultNeeded.unlock(controller) },
                    modifier = Modifier, style = PillStyle.PRIMARY,
                    enabled = true, opening = LibreVaultNeeded.unlocking,
                    openingLabel = "Opening…",
                )
            }
        }
        // The body is always both dimmed and input-blocked here, with no note.
        Held(active = true, blockInput = true, content = body)
    }
}

/**
 * Shows [content] dimmed while [active]; with [blockInput] the body also
 * takes no pointer input. An optional [note] is shown below it.
 */
@Composable
fun Held(
    active: Boolean,
    blockInput: Boolean,
    note: String? = null,
    content: @Composable () -> Unit,
) {
    if (!active) {
        content()
        return
    }
    Column {
        Box(
            Modifier.alpha(0.5f).then(
                if (blockInput) {
                    // Keyed on Unit, so the handler is not restarted on each recomposition. It is
                    // dropped only when this modifier goes away.
                    Modifier.pointerInput(Unit) {
                        // Swallow every pointer event before the body sees it.
                        awaitPointerEventScope {
                            while (true) {
                                // The Initial pass reaches this parent before the body's own
                                // handlers, so consuming here keeps taps and drags from the body.
                                // The loop ends only when this input block's coroutine is
                                // cancelled, which happens when the held branch leaves
                                // composition.
                                awaitPointerEvent(PointerEventPass.Initial).changes.forEach { it.consume() }
                            }
                        }
                    }
                } else {
                    Modifier
                }
            )
        ) {
            // The body gets its own column, so several children stack 18dp apart while held.
            Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                content()
            }
        }
        // The note shows only while held, because the inactive path returns above.
        if (note != null) {
            Text(
                note,
                modifier = Modifier.padding(top = 2.dp),
                color = Lp.faint,
                fontSize = 11.sp,
            )
        }
    }
}

/** The screen shown while the vault — LibreVault — is locked: a way to
 *  unlock it, or to go on without it. */
@Composable
fun VaultLockedScreen(controller: Controller) {
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.widthIn(max = 460.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Icon(
                LpIcons.lock,
                contentDescription = null,
                tint = Lp.cyan,
                modifier = Modifier.size(44.dp),
            )
            Text(
                "LibreVault is locked",
                style = MaterialTheme.typography.headlineSmall,
                color = Lp.strong,
            )
            Text(
                "Unlock it to continue. ${org.zalvotix.admin.brand.Brand.name} uses it for your servers' keys.",
                color = Lp.muted,
                textAlign = TextAlign.Center,
            )
            PillButton(
                "Unlock LibreVault",
                LpIcons.lock,
                { LibreVaultNeeded.unlock(controller) },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY,
                opening = LibreVaultNeeded.unlocking,
                openingLabel = "Opening…",
            )
            // Lets the user go on without the vault.
            Text(
                "Continue without LibreVault",
                color = Lp.cyan,
                fontSize = 14.sp,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier
                    .clickable(role = Role.Button) { controller.lockedStartSkipped = true }
                    .padding(8.dp),
            )
        }
    }
}

/** A bar saying the vault is locked and checks are paused, with an unlock
 *  button. */
@Composable
fun VaultBar(controller: Controller) {
    Row(
        modifier = Modifier.fillMaxWidth()
            .background(Lp.amber.copy(alpha = 0.16f))
            .padding(horizontal = 14.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "LibreVault is locked. Checks are paused.",
            color = Lp.strong, fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
        // Unlike the other unlock buttons, this one passes no opening state or label.
        PillButton(
            "Unlock", LpIcons.lock, { LibreVaultNeeded.unlock(controller) },
            modifier = Modifier, style = PillStyle.PRIMARY, enabled = true,
        )
    }
}

/**
 * The page-shaped box that takes a paused task's place while it waits on the
 * vault. Shows nothing once the vault is open and there's nothing to allow.
 */
@Composable
fun VaultPageBox(
    controller: Controller,
    server: Server,
) {
    // Read so this repaints when the secrets store changes.
    controller.secretsRev // subscribe to store updates
    // This is read after the revision, so a store change recomposes and re-reads the status.
    val vaultStatus = controller.secrets.status
    // An unlock panel that belongs to another server is ignored.
    val panel = controller.unlockPanel?.takeIf { it.serverId == server.id }
    // The unlock popup for this server is waiting on the vault...
    val panelSaysWaiting = panel?.message?.let { LibreVaultNeeded.isVaultLine(it) } == true
    // ...or on a key.
    val keyWaiting = panel?.message?.let { LibreVaultNeeded.isKeyLine(it) } == true
    val locked = vaultStatus == SecretsStatus.LOCKED
    // The vault can be open and still be waiting for the user to allow
    // this app in it.
    val allowing = controller.secretsAvailable && controller.vaultApprovalWaiting
    // The two panel checks only decide whether the box shows. They choose no line, so a panel wait
    // on its own falls to the last line.
    val show = locked || allowing || panelSaysWaiting || keyWaiting
    if (!show) return
    // This is used only to choose the line, never to decide whether the box shows.
    val waitingForUnlock = controller.reach[server.id] == Reach.WAITING_UNLOCK
    // A running restart of this server that is paused on the vault or on a
    // key in it gets its own line.
    val restartPanel = controller.restartPanel
        ?.takeIf { it.serverId == server.id && it.working }
    // The restart panel can be non-null here, so it is read directly once the phase matches.
    val waitingKey = restartPanel?.phase == RestartPhase.WAITING_VAULT &&
        restartPanel.waitingKey
    // Set-up is offered only when the vault is locked and not waiting for approval. In that case
    // its line and button replace the unlock ones.
    val notSetUp = locked && !allowing && LibreVaultNeeded.notSetUp(controller)
    // The first match wins, so order matters. Not set up beats everything, and a key wait comes
    // before the plain restart line. Allowing comes before the unlock lines.
    val line = when {
        notSetUp -> "${LibreVaultNeeded.setUpLine(controller)} It keeps disk and company passwords."
        waitingKey ->
            "Allow ${org.zalvotix.admin.brand.Brand.name} in LibreVault and ${server.name} restarts by itself."
        restartPanel?.phase == RestartPhase.WAITING_VAULT ->
            "Unlock LibreVault and ${server.name} restarts by itself."
        allowing -> "Allow ${org.zalvotix.admin.brand.Brand.name} in LibreVault to continue."
        restartPanel != null && waitingForUnlock ->
            "Unlock LibreVault and ${server.name} carries on by itself."
        waitingForUnlock ->
            "Unlock LibreVault so ${server.name} can be unlocked with its saved disk password."
        else -> "Unlock LibreVault to continue. ${org.zalvotix.admin.brand.Brand.name} keeps your servers' keys there."
    }
    Column(
        modifier = Modifier.fillMaxWidth().insetGlass().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When there is no bitmap, the spacer is skipped too, so the text starts at the edge.
            PartnerIcons.bitmap(PartnerApps.libreVault)?.let { bitmap ->
                androidx.compose.foundation.Image(
                    bitmap = bitmap,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                )
                Spacer(Modifier.width(10.dp))
            }
            Text(
                line,
                color = Lp.ink,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
        }
        if (notSetUp) {
            PillButton(
                "Set up LibreVault", LpIcons.libreVault, { LibreVaultNeeded.setUp(controller) },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY,
            )
        } else {
            // Allowing needs the vault already available, so the label asks to open it rather than
            // unlock it.
            val unlockLabel = if (allowing) "Open LibreVault" else "Unlock LibreVault"
            PillButton(
                unlockLabel, LpIcons.lock, { LibreVaultNeeded.unlock(controller) },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY,
                opening = LibreVaultNeeded.unlocking,
                openingLabel = "Opening…",
            )
        }
    }
}
