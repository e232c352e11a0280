/*
 * Builds the vault's root UI: a full-window box that reports every touch and key press to the
 * model as activity, shows whichever question dialogs the model currently holds, starts the
 * background loops, and draws the one screen that model.screen names. Dialogs say no through model
 * calls such as answerAsk(false) or denyPending(); most say yes by completing the question's own
 * answer with true, while an approval goes through allowPending(). The Unit-keyed effects start
 * once when this content enters composition, and each loops until it leaves. The focus effect
 * restarts on every change of screen or window focus.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalWindowInfo
import kotlinx.coroutines.delay
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** Every screen and dialog of the vault. */
@Composable
internal fun VaultAppContent(model: VaultModel) {
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Track a press anywhere, seen before the widgets below and
                // never consumed.
                awaitEachGesture {
                    // With requireUnconsumed false, a down already marked consumed still counts.
                    // awaitEachGesture then waits for every pointer to lift before looping, so a
                    // drag or long press calls touch only once.
                    awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
                    model.touch()
                }
            }
            .onPreviewKeyEvent(previewKeyHandler(model)),
        contentAlignment = Alignment.TopStart
    ) {
        // Variants are tried in order: a set denyText wins even when offerTen is true, so denyText
        // "Block" with offerTen true still gives the deny dialog. Only the last variant shows the
        // ten-minute checkbox.
        model.controlAsk?.let { ask ->
            when {
                // Dismissing answers false through the model, while confirming completes the ask's
                // answer directly.
                ask.denyText != null -> LpDialog(
                    title = ask.title,
                    onDismiss = { model.answerAsk(false) },
                    content = { askDenyContent(ask, model) },
                    false,
                    icon = LpIcons.key,
                    onConfirm = { askDenyConfirm(ask) },
                )
                !ask.offerTen -> LpDialog(
                    title = ask.title,
                    onDismiss = { model.answerAsk(false) },
                    content = { askOfferContent(model) },
                    icon = LpIcons.key,
                    onConfirm = { askOfferConfirm(ask) },
                )
                else -> LpDialog(
                    title = ask.title,
                    onDismiss = { model.answerAsk(false) },
                    content = { askTenContent(model) },
                    false,
                    icon = LpIcons.key,
                    onConfirm = { askTenConfirm(ask) },
                )
            }
        }
        // This is separate from the control ask, so when both are set, both dialogs are composed.
        model.editionAsk?.let { ask ->
            LpDialog(
                title = "Allow ${ask.who.name} to use LibreVault?",
                onDismiss = { model.answerEdition(false) },
                content = { editionContent(model) },
                false,
                icon = LpIcons.shield,
                onConfirm = { editionConfirm(ask) },
            )
        }
        // An approval asks only once the vault is unlocked.
        if (model.keyring != null) {
            // Only the one item the gate holds as pending gets a dialog, and dismissing it denies
            // that item.
            model.gate.pending?.let { p ->
                LpDialog(
                    title = model.pendingTitle(p),
                    onDismiss = { model.denyPending() },
                    content = { pendingContent(model) },
                    icon = LpIcons.key,
                    onConfirm = { pendingConfirm(model, p) },
                )
            }
        }
        AutofillAsk(model)

        ShareFolderDialogs(model)

        // Runs once per entry into composition; leaving composition cancels this effect and all
        // the loops below.
        LaunchedEffect(Unit) { startupEffect(model) }

        LaunchedEffect(Unit) { autoSyncEffect(model) }

        // Re-runs whenever the screen or the OS window's focus changes.
        val windowFocused = LocalWindowInfo.current.isWindowFocused
        // Because the screen is also a key, navigating while the window is focused, say from Home
        // to Settings, again sets screenOn to true and calls onResume.
        LaunchedEffect(model.screen, windowFocused) { windowFocusEffect(model, windowFocused) }

        LaunchedEffect(Unit) { gateEffect(model) }

        LaunchedEffect(Unit) { lockEffect(model) }

        LaunchedEffect(Unit) { pollEffect(model) }

        // Screens that take a server id look it up with serverView; where a null result is
        // followed by go(Screen.Home), a missing server sends the user Home instead.
        when (val current = model.screen) {
            Screen.Locked -> LockedScreen(model)
            is Screen.AddServer -> AddServerScreen(model, current.first)
            Screen.Home -> HomeScreen(model)
            is Screen.Server -> model.serverView(current.id)?.let { ServerScreen(model, it) }
                ?: model.go(Screen.Home)
            is Screen.Folders -> model.serverView(current.id)?.let { FoldersScreen(model, it) }
                ?: model.go(Screen.Home)
            is Screen.AddMachine -> model.serverView(current.id)?.let { AddMachineScreen(model, it) }
                ?: model.go(Screen.Home)
            is SharingScreen -> model.serverView(current.id)?.let { SharingPage(model, it) }
                ?: model.go(Screen.Home)
            is ShareScreen -> model.serverView(current.id)?.let { SharePage(model, it, current.shareId) }
                ?: model.go(Screen.Home)
            is Screen.Item -> model.serverView(current.id)?.let { ItemScreen(model, it, current.itemId) }
                ?: model.go(Screen.Home)
            is Screen.EditItem -> model.serverView(current.id)?.let { EditItemScreen(model, it, current.itemId, current.kind) }
                ?: model.go(Screen.Home)
            is Screen.ChangeServer -> model.serverView(current.id)?.let { ChangeServerScreen(model, it) }
            is Screen.JoinAccount -> JoinAccountScreen(model, current.id)
            Screen.ChangeAll -> ChangeAllScreen(model)
            Screen.ChangeMain -> ChangeMainScreen(model)
            Screen.Copies -> BackupFilesScreen(model)
            Screen.OpenFile -> OpenFileScreen(model)
            Screen.RecoveryKey -> RecoveryKeyScreen(model)
            Screen.OtherDevices -> OtherDevicesScreen(model)
            Screen.BackupServer -> BackupServerScreen(model)
            Screen.AutoLock -> AutoLockScreen(model)
            Screen.Pin -> PinScreen(model)
            Screen.AllowedApps -> AllowedAppsScreen(model)
            Screen.NeverSites -> NeverSitesScreen(model)
            Screen.Settings -> SettingsScreen(model)
            Screen.SetUpKeyring -> SetUpKeyringScreen(model)
        }
    }
}

/** A key press counts as use, like a touch; the key still goes on to its widget. */
private fun previewKeyHandler(model: VaultModel): (KeyEvent) -> Boolean = { model.touch(); false }

/** The question, with its own way to say no. */
@Composable
private fun askDenyContent(ask: VaultModel.ControlAsk, model: VaultModel) {
    Text(ask.body, color = Lp.ink)
    // The extra button says no the same way dismissing does, through answerAsk(false).
    ButtonRow(listOf(Btn(ask.denyText ?: "Don't allow", LpIcons.x, PillStyle.OUTLINED) { model.answerAsk(false) }))
}

/**
 * Completes the answer with true without any model call; clearing the ask is left to whoever
 * awaits the answer.
 */
private fun askDenyConfirm(ask: VaultModel.ControlAsk) {
    ask.answer.complete(true)
}

/**
 * Reads the body from the model rather than from the ask the dialog was built for, and shows empty
 * text if the ask has already been cleared.
 */
@Composable
private fun askOfferContent(model: VaultModel) = Text(model.controlAsk?.body.orEmpty(), color = Lp.ink)

private fun askOfferConfirm(ask: VaultModel.ControlAsk) {
    ask.answer.complete(true)
}

/** The question, and the choice to allow it for ten minutes instead of once. */
@Composable
private fun askTenContent(model: VaultModel) {
    // Draws nothing once the ask has been cleared.
    val ask = model.controlAsk ?: return
    // Keyed on the ask, so each new ask starts unticked. Every change is mirrored into ask.ten,
    // where the code awaiting the answer can read it.
    var ten by remember(ask) { mutableStateOf(false) }
    Text(ask.body, color = Lp.ink)
    Row(
        Modifier.fillMaxWidth().clickable { ten = !ten; ask.ten = ten },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(ten, { ten = it; ask.ten = it })
        Text("Allow for 10 minutes", color = Lp.ink)
    }
}

/** Allowed: for ten minutes when that was ticked, otherwise once. */
private fun askTenConfirm(ask: VaultModel.ControlAsk) {
    ask.answer.complete(true)
}

@Composable
private fun editionContent(model: VaultModel) {
    // Draws nothing once the edition question has been cleared.
    val who = model.editionAsk?.who ?: return
    Text("${who.name} asks to use your LibreVault logins.", color = Lp.ink)
    Text(who.detail, color = Lp.faint)
}

private fun editionConfirm(ask: VaultModel.EditionQuestion) {
    ask.answer.complete(true)
}

@Composable
private fun pendingContent(model: VaultModel) = Text(model.gate.pending?.let { model.pendingBody(it) }.orEmpty(), color = Lp.ink)

/**
 * Identity check: if the gate dropped this item as expired, or another item replaced it, before
 * the click landed, confirming does nothing.
 */
private fun pendingConfirm(model: VaultModel, p: GateItem) {
    if (model.gate.pending === p) model.allowPending()
}

/** Once at launch: read the servers the ZalvoTix app lists. */
private fun startupEffect(model: VaultModel) {
    // Does nothing unless the model has a link.
    if (model.hasLink) model.loadLinkServers()
}

/** Keeps the open vaults fresh; each tick pulls only the servers that are due. */
private suspend fun autoSyncEffect(model: VaultModel) {
    while (true) {
        // The delay comes first, so the first tick runs 15 s after start, then one every 15 s.
        delay(15_000)
        model.freshTick()
    }
}

/** The window's focus says whether the vault is on screen; coming back counts as a resume. */
private fun windowFocusEffect(model: VaultModel, focused: Boolean) {
    // Losing focus sets screenOn to false without a resume call; only regaining focus calls
    // onResume.
    model.screenOn = focused
    if (focused) model.onResume()
}

/** Drops an approval nobody answered in time, so its dialog closes. */
private suspend fun gateEffect(model: VaultModel) {
    while (true) {
        // Checks before waiting, so the first check runs at once and later checks run about every
        // second, so a lapsed approval closes within roughly a second.
        model.gate.livePending()
        delay(1_000)
    }
}

/** Locks the vault once it has gone unused for the chosen time. */
private suspend fun lockEffect(model: VaultModel) {
    while (true) {
        // Checked every 5 s, so the lock can land up to about 5 s after the chosen time has run
        // out.
        delay(5_000)
        model.checkAutoLock()
    }
}

/** The slow beat of an open vault: the other devices' rounds and the weekly copy. */
private suspend fun pollEffect(model: VaultModel) {
    while (true) {
        delay(30_000)
        // A locked vault skips the work but keeps the loop alive; the first beat comes 30 s after
        // start.
        if (model.keyring != null) {
            model.machines.tick()
            model.weeklyTick()
        }
    }
}
