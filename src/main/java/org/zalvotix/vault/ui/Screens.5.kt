package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.vault.core.Access

// The chip telling which state one server's copy is in.
@Composable
private fun stateChip(view: ServerView): @Composable () -> Unit = {
    when {
        // The first matching branch wins, so this order ranks the states: loading, then access
        // problems, then backup copy, offline and pending saves. A reload after a first sync skips
        // the loading chip and shows the settled state.
        view.loading && !view.synced -> LoadingChip()
        view.access is Access.NeedsPassword ->
            MetaChip("Needs its password", LpIcons.key, Lp.amber)
        view.access is Access.NeedsCode ->
            MetaChip("Needs a code", LpIcons.key, Lp.amber)
        view.access is Access.NoPlace ->
            MetaChip("Not reachable yet", LpIcons.cloud, Lp.amber)
        view.access is Access.WaitingForAccount ->
            MetaChip("Connecting", LpIcons.clock, Lp.muted)
        view.access is Access.Problem ->
            MetaChip("Can't open", LpIcons.warn, Lp.amber)
        view.access is Access.NotInvited ->
            MetaChip("Not invited", LpIcons.warn, Lp.amber)
        // Served by a backup copy.
        view.viaCopy != null -> MetaChip("Backup copy", LpIcons.cloud, Lp.amber)
        // Cached data or an unreachable server: an amber "Offline copy".
        view.offline || view.access is Access.Unreachable ->
            MetaChip("Offline copy", LpIcons.cloud, Lp.amber)
        // Changes are still on their way to the server.
        view.waiting > 0 -> MetaChip("Saving to ${view.name}…", LpIcons.clock, Lp.muted)
        else -> MetaChip("Up to date", LpIcons.check, Lp.green)
    }
}

// The backup-copy chip for one server; nothing is shown without a backup copy
// or when CopyText hides it.
@Composable
private fun copyChip(model: VaultModel, view: ServerView) {
    val copy = view.conn.vaultCopy ?: return
    if (!CopyText.showChip(view.copyLine)) return

    // Any tone not listed here, PLAIN included, is shown muted.
    val tone = when (CopyText.chipTone(view.copyLine)) {
        Tone.WARN -> Lp.amber
        Tone.FINISH -> Lp.orange
        Tone.GOOD -> Lp.green
        else -> Lp.muted
    }
    // Falls back to a generic name when the backup has none.
    val name = copy.backupName.ifBlank { "Backup server" }

    // A press opens the server's own screen.
    MetaChip(
        name,
        LpIcons.cloud,
        tone,
        onClick = remember(model, view) { { model.go(Screen.Server(view.conn.id)) } },
    )
}

// Offers to unlock with the password on this device.
@Composable
private fun PasswordOffer(model: VaultModel) {
    // The typed password lives only in this remembered state. It survives recomposition but is
    // cleared once the card leaves the composition.
    var password by remember { mutableStateOf("") }
    StatusCard(
        Tone.PLAIN,
        "Unlock with your password on this device",
        "The password you use for ${model.passwordServerName()}. LibreVault keeps it " +
            "locked on ${model.deviceWord} and it is not sent anywhere.",
        LpIcons.key,
    ) {
        LpField("", password, { password = it }, secret = true, hint = "Your password")
        model.passError?.let { Warn(it) }
        // The click handlers are remembered per model only, yet "Use it" still sends the latest
        // text, because the lambda reads the password through its state.
        val buttons = listOf(
            Btn("Not now", LpIcons.x, PillStyle.PRIMARY,
                onClick = remember(model) { { model.skipPasswordOffer() } }),
            Btn(
                "Use it", LpIcons.check, PillStyle.POSITIVE,
                enabled = password.isNotEmpty(),
                onClick = remember(model) { { model.usePasswordHere(password) } },
            ).spin(model, "Saving…"),
        )
        ButtonRow(buttons)
    }
}
