package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.LocalWindowInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.admin.ui.UpdateBanner
import org.zalvotix.admin.update.UpdateWatcher

/**
 * The header update surface: a strip that appears only while an update
 * is on offer. Starts the watcher, tells it when the window gains focus,
 * and otherwise stays invisible. The offer itself is shown by the shared
 * [UpdateBanner].
 */
@Composable
fun VaultUpdateStrip() {
    val w = VaultUpdates.watcher ?: return
    val scope = rememberCoroutineScope()
    // Keyed on the watcher, so start runs once per watcher and not on every recomposition.
    LaunchedEffect(w) { w.start(scope) }
    val windowFocused = LocalWindowInfo.current.isWindowFocused
    // This reruns on every focus change, but only gaining focus notifies the watcher.
    LaunchedEffect(windowFocused) { if (windowFocused) w.resumed(scope) }
    // The effects above sit before this return, so the watcher starts and hears about focus even
    // while no offer is shown.
    if (w.offer == null) return
    androidx.compose.foundation.layout.Box(
        modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) { UpdateBanner(w) }
}

/**
 * The Settings "App updates" card: current vs newest, when we last
 * checked, download progress, and buttons to check now / install. When
 * an update is on offer it shows an Update/Install button right here.
 * Renders nothing when [VaultUpdates.watcher] is null.
 *
 * [checks] is bumped after each manual check so the card recomposes.
 */
@Composable
fun UpdateSettingsCard() {
    val w = VaultUpdates.watcher ?: return
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val checks = remember { mutableStateOf(0) }

    // Run one offer refresh the first time this card appears.
    LaunchedEffect(w) { w.refreshOffer() }

    val tick = checks.value // recompose here after each manual check
    w.offer // read only; the card shows the newest offer below
    val offer = w.newest
    if (offer != null) {
        // For example, a progress of 0.427 gives 42 and "Downloading 42%". At 0 or 100 this falls
        // through to the other lines.
        val pct = (w.progress * 100).toInt()
        val prog = when {
            w.working && pct in 1..99 -> "Downloading $pct%"
            !w.working && w.ready -> "Downloaded and ready to install"
            else -> "You have ${w.spec.installed}"
        }
        // An update is on offer: show the action here.
        StatusCard(
            tone = Tone.WARN,
            title = "Version ${offer.version} is ready",
            supporting = prog,
            icon = LpIcons.download,
        ) {
            w.error?.let { Warn(it, compact = true) }
            ButtonRow(listOf(
                Btn(if (w.ready) "Install" else "Update", LpIcons.download, PillStyle.POSITIVE,
                    onClick = { w.update(scope, offer) }).busy(w.working, "Updating…")
            ))
        }
    } else {
        val checked = w.lastCheck
        // Only a positive lastCheck counts as a recorded check.
        val tone = if (checked > 0) Tone.GOOD else Tone.PLAIN
        val title = if (checked > 0) "You have the newest version" else "App updates"
        val supporting = if (checked > 0) "Checked ${ago(System.currentTimeMillis(), checked)}"
                         else "Not checked yet"
        StatusCard(
            tone = tone,
            title = title,
            supporting = supporting,
            icon = LpIcons.update,
        ) {
            if (failed.value) Warn("No answer from updates.example. Try again later.", compact = true)
            ButtonRow(listOf(
                Btn("Check for updates", LpIcons.refresh, PillStyle.PRIMARY, onClick = {
                    checking.value = true
                    failed.value = false
                    scope.launch {
                        // The check runs off the main thread. The state writes below run back on
                        // the scope's dispatcher.
                        val answered = withContext(Dispatchers.IO) {
                            // A thrown check counts as no answer, so it shows the same warning,
                            // and the busy state still clears.
                            runCatching { w.checkNow(true) }.getOrDefault(false)
                        }
                        failed.value = !answered
                        checking.value = false
                        // This is bumped after failures too, so the card rereads lastCheck either
                        // way.
                        checks.value = checks.value + 1
                    }
                }).busy(checking.value, "Checking…")
            ))
        }
    }
}
