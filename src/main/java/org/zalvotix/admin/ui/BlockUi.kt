/*
 * Shows and changes the address blocks of one server, with every read and write going through the
 * shared BlocksHub on the controller. BlocksSheet lists the server's active blocks and the user's
 * own manual blocks. Tapping a row sets one of two remembered navigation states, which opens a
 * detail sheet for that entry. Confirming an unblock there runs unblockBlock, which writes the
 * hub's error into a shared state and clears the navigation state only on success. BlockFormSheet
 * collects an address, duration, reason and all-servers choice and passes them on with its
 * confirmation, error and busy states. FailedLoginsSheet shows the per-address failed-login counts
 * from the security document.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.BlocksHub
import org.zalvotix.admin.health.Block
import org.zalvotix.admin.model.Server
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.BlockDuration
import org.zalvotix.admin.health.BlockState
import org.zalvotix.admin.health.Blocks
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.install.StepMode

/**
 * Sends one unblock through the hub and reports back only through the caller's states: hub.unblock
 * yields null on success or an error message otherwise. The allow flag's current value is passed
 * along, so a ticked "Don't block it again" box goes with the request.
 */
private suspend fun unblockBlock(
    hub: BlocksHub,
    server: Server,
    block: Block,
    allow: MutableState<Boolean>,
    error: MutableState<String>,
    pick: MutableState<Block?>,
) {
    val err = hub.unblock(server, block.address, allow.value)
    // Success writes an empty string, which removes any earlier error line, since the sheet shows
    // the error only when it is non-blank.
    error.value = err.orEmpty()
    // Clearing the pick closes the detail sheet; after a failure it stays set, so the detail
    // remains open.
    if (err == null) pick.value = null
}

/**
 * The getter rebuilds the list on every read, with one option per BlockDuration value in
 * declaration order; FOREVER gets the lock icon and every other duration the clock.
 */
private val durationOptions: List<PickOption<BlockDuration>>
    get() = BlockDuration.values().map {
        PickOption(it, it.title, if (it == BlockDuration.FOREVER) LpIcons.lock else LpIcons.clock)
    }

@Composable
fun BlocksSheet(c: Controller, s: Server) {
    val hub = c.blocks
    val scope = rememberCoroutineScope()
    // Both hub maps are keyed by server id. A missing entry in shown means no result yet, which
    // gives the "Checking" line rather than the empty one.
    val blocks = hub.shown[s.id]
    val list = hub.lists[s.id]
    // A missing list counts as unable to unblock, so the detail sheet shows the version note
    // instead of the button.
    val canUnblock = list?.canUnblock == true
    // One timestamp per composition, so every row's start and end text is measured against the
    // same instant.
    val now = c.p.now()
    val manual = hub.mineFor(s)
    // These states are keyed on s.id, so opening another server resets the open detail, the allow
    // box and the error, while on one server they survive recomposition.
    val blockNav = remember(s.id) { mutableStateOf<Block?>(null) }
    val manualNav = remember(s.id) { mutableStateOf<ManualBlock?>(null) }
    val allowAfter = remember(s.id) { mutableStateOf(false) }
    val error = remember(s.id) { mutableStateOf("") }

    LpSheet(
        title = "Blocked addresses",
        subtitle = s.name,
        onClose = remember(hub) { { hub.close() } },
        actions = {
            TouchIconButton(onClick = { scope.launch { hub.openForm(s) } }) {
                BlocksSheetRefresh(hub, s)
            }
        },
        icon = LpIcons.shield
    ) {
        when {
            blocks == null -> NoteLine("Checking\u2026", Lp.muted, LpIcons.clock)
            blocks.isEmpty() -> NoteLine("No active blocks.", Lp.muted, LpIcons.shield)
            else -> LpCard {
                // listOfNotNull drops absent parts before joining, so a community block without a
                // reason reads "From CrowdSec · <end text>".
                blocks.forEach { b ->
                    PageRow(
                        icon = if (b.community) LpIcons.globe else LpIcons.user,
                        title = b.address,
                        detail = listOfNotNull(
                            if (b.community) "From CrowdSec" else null,
                            Blocks.ends(b, now),
                            b.reason
                        ).joinToString(" \u00b7 "),
                        onClick = { blockNav.value = b }
                    )
                }
            }
        }

        Spacer(Modifier.height(16.dp))

        // The manual section is left out entirely when the list is empty; no empty note is shown
        // for it.
        if (manual.isNotEmpty()) {
            NoteLine("Blocked by you \u00b7 ${manual.size}", Lp.muted, LpIcons.user)
            LpCard {
                manual.forEach { m ->
                    PageRow(
                        icon = LpIcons.user,
                        title = m.address,
                        detail = listOfNotNull(
                            "Blocked by you",
                            Blocks.endsText(m.until, now, "Until you unblock it"),
                            if (m.allServers) "On all your servers" else null
                        ).joinToString(" \u00b7 "),
                        onClick = { manualNav.value = m }
                    )
                }
            }
        }
        // Failures from put-back and unblock land here.
        if (error.value.isNotBlank()) NoteLine(error.value, Lp.amber, LpIcons.warn)
    }

    // Back and close both only clear the pick, which returns to the list underneath.
    manualNav.value?.let { m ->
        LpSheet(
            title = m.address,
            subtitle = m.reason.ifBlank { "Blocked by you" },
            onBack = { manualNav.value = null },
            onClose = { manualNav.value = null },
            icon = LpIcons.shield
        ) {
            // A null or blank createdBy gives plain "Blocked by you"; a value such as "laptop"
            // gives "Blocked by you on laptop".
            Fact(
                "Blocked by you" + (m.createdBy?.takeIf { it.isNotBlank() }?.let { " on $it" }
                    ?: ""),
                LpIcons.user
            )
            Fact(
                Blocks.endsText(m.until, now, "Until you unblock it"),
                LpIcons.clock
            )
            if (m.allServers) Fact("On all your servers", LpIcons.server)
            hub.blocksWith(s)?.let {
                NoteLine(it, Lp.cyan, LpIcons.infoCircle)
            }
            // Only MISSING and DONE produce a note; any other state shows nothing here.
            when (hub.state(s, m)) {
                BlockState.MISSING -> {
                    NoteLine(
                        "Missing on ${s.name}.${
                            when (hub.mode(s)) {
                                StepMode.AUTO -> " It is put back at the next check."
                                StepMode.CHECK -> " Check only: put it back yourself."
                                else -> " Manual: it is left alone."
                            }
                        }",
                        Lp.amber, LpIcons.warn
                    )
                    // In AUTO mode the button is hidden because the next check puts the block
                    // back; CHECK and the other modes offer it.
                    if (hub.mode(s) != StepMode.AUTO) {
                        PillButton(
                            label = "Put it back now", icon = LpIcons.shield,
                            onClick = {
                                scope.launch {
                                    applyBlock(hub, s, m, error)
                                    // Reloading afterwards recomputes the state shown above from
                                    // fresh data, whether or not the apply reported an error.
                                    hub.load(s)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(), style = PillStyle.TONAL
                        )
                    }
                }
                BlockState.DONE -> NoteLine(
                    "Done: ${s.name} is blocking it.",
                    Lp.green, LpIcons.checkCircle
                )
                else -> Unit
            }
            // Remembered inside the detail, so a pending confirmation is dropped when the detail
            // leaves composition.
            var ask by remember { mutableStateOf(false) }
            PillButton(
                label = "Unblock", icon = LpIcons.unlock,
                onClick = { ask = true },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.DANGER
            )
            if (ask) {
                ConfirmDialog(
                    title = "Unblock ${m.address}?",
                    body = "${m.address} can reach ${if (m.allServers) "your servers" else s.name} again.",
                    confirmLabel = "Unblock",
                    onConfirm = {
                        ask = false
                        scope.launch {
                            // The detail stays open when the unblock failed, so the error
                            // stays in view.
                            unblockBlock(hub, s, m, error, manualNav)
                            // The reload runs after both success and failure.
                            hub.load(s)
                        }
                    },
                    onDismiss = { ask = false }
                )
            }
        }
    }

    blockNav.value?.let { b ->
        LpSheet(
            title = b.address,
            subtitle = b.reason,
            onBack = { blockNav.value = null },
            onClose = { blockNav.value = null },
            icon = LpIcons.shield
        ) {
            // Shown first, ahead of the facts, so the warning is seen before the unblock button.
            if (b.mightBeYou) {
                NoteLine(
                    "This matches this device or one of your devices.",
                    Lp.amber, LpIcons.infoCircle
                )
            }
            Fact(
                if (b.community) "On the CrowdSec community list" else "Blocked by this server",
                LpIcons.shield
            )
            Fact(Blocks.started(b, now), LpIcons.clock)
            Fact(Blocks.ends(b, now), LpIcons.calendar)
            // Without unblock support only the version note is shown; no button or checkbox
            // appears.
            if (!canUnblock) {
                NoteLine("Needs ZalvoTix 0.10.59", Lp.muted, LpIcons.update)
            } else {
                // Only ZalvoTix servers get the allow-list option. The value is keyed per
                // server, not per block, so a ticked box carries over to the next block opened on
                // this server.
                if (c.caps.isLp(s)) {
                    CheckRow(
                        checked = allowAfter.value,
                        label = "Don't block it again",
                        hint = "Keeps it off the block lists, community included.",
                        onChange = { allowAfter.value = it }
                    )
                }
                var ask by remember { mutableStateOf(false) }
                PillButton(
                    label = "Unblock", icon = LpIcons.unlock,
                    onClick = { ask = true },
                    modifier = Modifier.fillMaxWidth(), style = PillStyle.DANGER
                )
                // The dialog's second sentence follows the allow box, so the text matches what
                // will be sent.
                if (ask) {
                    ConfirmDialog(
                        title = "Unblock ${b.address}?",
                        body = "${b.address} can reach ${s.name} again." +
                            if (allowAfter.value) " It will not be blocked again."
                            else " It can be blocked again if it misbehaves.",
                        confirmLabel = "Unblock",
                        onConfirm = {
                            ask = false
                            scope.launch {
                                // The hub reloads the list itself after unblocking.
                                unblockBlock(hub, s, b, allowAfter, error, blockNav)
                            }
                        },
                        onDismiss = { ask = false }
                    )
                }
            }
        }
    }
}

/**
 * Lets the user block an address on this server, prefilled with the hub's form address; a busy
 * flag locks the form while a block is sent, and a non-null confirm note turns the button into a
 * red "Block anyway".
 */
@Composable
fun BlockFormSheet(c: Controller, s: Server) {
    val hub = c.blocks
    val scope = rememberCoroutineScope()
    // Read once, when the sheet first composes; later changes to formAddress do not replace what
    // is in the field.
    val address = remember { mutableStateOf(hub.formAddress) }
    val duration = remember { mutableStateOf(BlockDuration.DEFAULT) }
    val reason = remember { mutableStateOf("") }
    val permanent = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // The all-servers option needs more than one server reachable over SSH; with one, the checkbox
    // is hidden and permanent stays false.
    val canAll = c.servers.count { c.hasSsh(it) } > 1

    LpSheet(
        title = "Block an address",
        subtitle = s.name,
        // The form stays open while a block is being sent.
        onClose = { if (!busy.value) hub.closeForm() },
        icon = LpIcons.shield
    ) {
        // Editing the address also clears the confirm note, so a warning raised for one address
        // never carries over as "Block anyway" for another.
        LpField(
            label = "Address", value = address.value,
            onValueChange = { address.value = it.trim(); confirm.value = null },
            placeholder = "203.0.113.5"
        )
        PickerRow("How long", "How long",
            durationOptions, duration.value, { duration.value = it })
        LpField(
            label = "Reason", value = reason.value,
            onValueChange = { reason.value = it.take(60) },
            placeholder = "Optional, shown with the block"
        )
        if (canAll) {
            CheckRow(
                checked = permanent.value,
                label = "Block on all my servers",
                hint = "Also on servers you add later.",
                onChange = { permanent.value = it }
            )
        }
        confirm.value?.let { note ->
            NoteLine("This looks like you. ${note} Blocking it could lock you out.", Lp.amber, LpIcons.warn)
        }
        if (error.value.isNotBlank()) NoteLine(error.value, Lp.amber, LpIcons.warn)
        // The label follows busy before confirm, and the button stays disabled while the trimmed
        // address is empty or a send is running.
        PillButton(
            label = when {
                busy.value -> "Blocking\u2026"
                confirm.value != null -> "Block anyway"
                else -> "Block"
            },
            icon = LpIcons.shield,
            onClick = {
                scope.launch {
                    blockFormSubmit(hub, s, address, error, confirm, busy, duration, reason, permanent)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = address.value.isNotBlank() && !busy.value,
            style = if (confirm.value != null) PillStyle.DANGER else PillStyle.FILLED
        )
    }
}

@Composable
fun FailedLoginsSheet(c: Controller, s: Server) {
    val hub = c.blocks
    // The document may be null; it then shows the same as no failed logins.
    val doc = c.security.doc(s)

    LpSheet(
        title = "Failed logins",
        subtitle = s.name,
        onClose = { hub.setFailedFor(null) },
        icon = LpIcons.lock
    ) {
        val ips = doc?.failedByIp.orEmpty()
        if (ips.isEmpty()) {
            Fact("No failed logins in the last 24 hours.", LpIcons.check)
        } else {
            LpCard { FailedLoginRows(ips, hub, s) }
        }
        // The sudo note is shown only when the hub cannot block on this server, which is also when
        // the rows offer no Block button.
        if (!hub.canBlock(s)) {
            c.caps.of(s)?.sudoNote?.let {
                NoteLine(it, Lp.amber, LpIcons.warn)
            }
        }
    }
}
