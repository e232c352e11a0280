package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.app.ProviderHub
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.provider.ProviderInfo

/** The paste card: an optional account name, the paste box, and the check-and-save button with its result. */
@Composable
internal fun providerPasteContent(
    id: String, hub: ProviderHub, controller: Controller,
    info: ProviderInfo, replacing: MutableState<Boolean>
) {
    CardTitle(LpIcons.lock, "Paste it here", "Kept in LibreVault only")
    // An id with a # is one of several accounts, so the user names it.
    if (id.contains('#')) {
        VSpace(10)
        // The "__label" draft entry holds the account name; when it is absent the field shows
        // empty.
        LpField("Name for this account", hub.draft["__label"] ?: "",
            { hub.draft["__label"] = it }, placeholder = "For example Work or Personal")
    }
    VSpace(10)
    ProviderPasteBox(c = controller, info = info, id = id)
    VSpace(14)
    PillButton(
        label = if (info.verifiable) "Check it works" else "Save in LibreVault",
        icon = LpIcons.check,
        onClick = { hub.checkAndSave(id) },
        modifier = Modifier.fillMaxWidth(),
        style = PillStyle.FILLED,
        busy = hub.phase == DraftPhase.CHECKING,
        busyLabel = "Checking…"
    )
    // Result of the check.
    when (hub.phase) {
        DraftPhase.CHECKING -> { VSpace(10); NoteLine("Asking ${info.name} one read-only question…", Lp.cyan, LpIcons.clock) }
        DraftPhase.OK -> { VSpace(10); NoteLine("${hub.message}. Saved in LibreVault.", Lp.green, LpIcons.checkCircle) }
        // A failure with a blank message shows no note at all.
        DraftPhase.FAILED -> if (hub.message.isNotBlank()) { VSpace(10); NoteLine(hub.message, Lp.red, LpIcons.warn) }
        DraftPhase.EDITING -> {}
    }
    // After a Hetzner Cloud key is saved, offer to set up Storage Box backups.
    if (hub.phase == DraftPhase.OK && info.id == "hetzner-cloud") {
        VSpace(10)
        PillButton("Hetzner Storage Box: set up backups", LpIcons.drive,
            { controller.storageBoxes.openBulk() },
            modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
    }
    // The sheet shows whenever it is open, whatever the phase or provider, so it is not tied to
    // the button above.
    if (controller.storageBoxes.bulkOpen) StorageBoxBulkSheet(controller)
    if (hub.phase == DraftPhase.OK) {
        VSpace(10)
        PillButton("Done", LpIcons.check, {
            replacing.value = false
            // Resetting to EDITING removes the result note and this Done button before navigating
            // away.
            hub.phase = DraftPhase.EDITING
            // While an install runs, go on to the Doors screen; else go back.
            if (controller.installer.active) controller.screen = Screen.Doors else controller.goBack()
        }, modifier = Modifier.fillMaxWidth(), style = PillStyle.TONAL)
    }
}
