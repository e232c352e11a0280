/*
 * Builds the content of one numbered step card in a connection guide: a step mark, the step's
 * text, one action pill, and a list of settings whose values can be copied. An address step shows
 * the client IP. Its heading names the via server only when both via and viaIp are given. Copying
 * a value or opening a link sets the step's index to true in the shared ticked map. Looking up the
 * address writes hub.draft["clientIp"] instead, and the shared ipBusy flag keeps a second lookup
 * from starting.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ProviderHub
import org.zalvotix.admin.app.LinkRules
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.ConnectStep
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Returns a ColumnScope lambda for the caller to invoke inside its own Column, rather than
 * emitting UI directly.
 */
internal fun ProviderLinkEntry(
    step: ConnectStep,
    i: Int,
    done: Boolean,
    address: Boolean,
    ip: String,
    clip: ClipboardManager,
    ticked: SnapshotStateMap<Int, Boolean>,
    controller: Controller,
    ipBusy: MutableState<Boolean>,
    viaIp: String?,
    hub: ProviderHub,
    via: Server?,
): @Composable ColumnScope.() -> Unit = {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The mark shows i + 1, so index 0 reads as step 1, while ticked keys stay zero-based.
            StepMark(i + 1, done)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                if (address) {
                    Text(if (via != null && viaIp != null) "${via.name}'s address (it makes the requests)" else step.title,
                        color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                    // A blank ip shows a placeholder: "Looking…" while ipBusy is true, otherwise
                    // "Not found yet".
                    Text(ip.ifBlank { if (ipBusy.value) "Looking…" else "Not found yet" }, color = Lp.ink,
                        fontSize = 15.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                        maxLines = 1, overflow = TextOverflow.Ellipsis)
                } else {
                    Text(step.title, style = MaterialTheme.typography.bodyMedium.copy(color = Lp.ink, fontWeight = FontWeight.SemiBold))
                    if (step.detail.isNotBlank()) Text(step.detail, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Action
            if (address) {
                Spacer(Modifier.width(8.dp))
                // Copy appears only once ip is non-blank; until then the pill starts a lookup and
                // shows a busy state while ipBusy is set.
                if (ip.isNotBlank()) PillButton("Copy", LpIcons.copy, { copyText(clip, ip, ticked, i, controller) }, Modifier, PillStyle.PRIMARY, compact = true)
                else PillButton("Find my address", LpIcons.search, { findIp(viaIp, hub, controller, ipBusy) }, Modifier, PillStyle.PRIMARY, compact = true, busy = ipBusy.value, busyLabel = "Looking…")
            } else {
                // Other steps get a link pill only when url is set, labelled with step.chip.
                if (step.url != null) {
                    Spacer(Modifier.width(8.dp))
                    PillButton(step.chip, LpIcons.external, { openStepUrl(controller, step, ticked, i) }, Modifier, PillStyle.PRIMARY, compact = true)
                }
            }
        }
        // Each setting shows its label and value, with an action that copies the value.
        if (step.settings.isNotEmpty()) {
            Column(
                Modifier.padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Each entry is destructured into label and value. Copying any value ticks the
                // whole step index i, not a per-setting flag.
                step.settings.forEach { (label, value) ->
                    SettingLine(label, value) { copyText(clip, value, ticked, i, controller) }
                }
            }
        }
}

private fun copyText(clip: ClipboardManager, text: String, ticked: SnapshotStateMap<Int, Boolean>, i: Int, controller: Controller) {
    // Writes the text to the clipboard as a plain AnnotatedString, then marks step i ticked and
    // shows a short confirmation.
    clip.setText(AnnotatedString(text)); ticked[i] = true
    controller.say("Copied.")
}

private fun openStepUrl(controller: Controller, step: ConnectStep, ticked: SnapshotStateMap<Int, Boolean>, i: Int) {
    // `?: return` exits before opening or ticking when url is null, so this path never ticks a
    // step that has no url.
    controller.openUrl(step.url ?: return); ticked[i] = true
}


/** Fills the client address: the server's own when the requests go through one, else looked up. */
private fun findIp(viaIp: String?, hub: ProviderHub, controller: Controller, ipBusy: MutableState<Boolean>) {
    // A tap during a running lookup returns at once, so only one lookup is in flight per flag.
    if (ipBusy.value) return
    // When the via server's address is known, it is stored directly, with no network call and no
    // change to ipBusy.
    if (viaIp != null) {
        hub.draft["clientIp"] = viaIp
        return
    }
    ipBusy.value = true
    controller.scope.launch {
        // ipLookup runs on controller.p.io, and the coroutine then resumes in controller.scope's
        // context to update state.
        val address = withContext(controller.p.io) { controller.ipLookup() }
        // Only a result accepted by LinkRules.isAddress is stored, with surrounding whitespace
        // trimmed. Anything else shows a message instead, with the second argument set to true.
        if (LinkRules.isAddress(address)) hub.draft["clientIp"] = address.trim()
        else controller.say("Couldn't find your address. Search \"what is my IP\" in a browser.", true)
        ipBusy.value = false
    }
}
