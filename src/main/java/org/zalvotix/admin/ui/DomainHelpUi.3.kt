package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ProviderCatalogue

@Composable
fun ResumeSetupCard(c: Controller) {
    val draft = c.settings.setupDraft ?: return
    // Hidden while an install is running, so a draft cannot be resumed or discarded mid-run.
    if (c.installer.active) return
    LpCard(accent = true) {
        CardTitle(LpIcons.Clock, "Carry on where you left off",
            if (draft.domain.isNotBlank()) "Your setup, with ${draft.domain}" else "Your setup was not finished")
        VSpace(10)
        PillGrid(listOf(
            Pill("Carry on", LpIcons.ArrowRight, { c.installer.resumeDraft() }, PillStyle.FILLED),
            Pill("Start again", LpIcons.Refresh, { c.installer.discardDraft() }, PillStyle.OUTLINED),
        ))
    }
}

/**
 * What you will need for a provider, shown before the connection form: its
 * numbered steps, any caveat and a link to the provider's own guide.
 */
@Composable
fun WhatYouNeedCard(c: Controller, id: String, onConnect: () -> Unit, onSelf: () -> Unit, selfLabel: String = "I'll do it myself instead") {
    val clipboard = LocalClipboardManager.current
    val name = ProviderCatalogue.byId(id)?.name ?: id
    // These are remembered without keys, so a found IP stays if this card recomposes with a
    // different id.
    var ip by remember { mutableStateOf("") }
    var ipBusy by remember { mutableStateOf(false) }
    val info = ProviderCatalogue.byId(id)
    // An unknown id gives no steps, so the subtitle reads "0 steps" and only the buttons remain.
    val steps = info?.steps ?: emptyList()
    LpCard(accent = true) {
        CardTitle(LpIcons.Key, "What you need for $name", "${steps.size} steps, then you are connected")
        steps.forEachIndexed { i, step ->
            VSpace(12)
            NumberedStep((i + 1).toString(), step.title, step.detail.takeIf { it.isNotBlank() }) {
                // The body falls back to the detail when it is blank.
                Text(step.body.ifBlank { step.detail }, color = Lp.Muted, fontSize = 14.sp)
                VSpace(8)
                // Each key concept is a pill; the ones that act take their action.
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    step.pills.forEach { beat ->
                        val onTap: (() -> Unit)? = when (beat.action) {
                            // This copies the beat's target, which may differ from the label
                            // shown.
                            StepAction.COPY -> { { clipboard.setText(AnnotatedString(beat.target)) } }
                            StepAction.LINK -> { { c.openUrl(beat.target, external = true) } }
                            StepAction.SETTINGS -> { { c.openSettings() } }
                            StepAction.FIND_IP -> {
                                {
                                    // ipBusy stops repeated taps from starting overlapping
                                    // lookups. The callback always clears it, and a null result
                                    // resets ip to "" so the pill offers the lookup again.
                                    if (!ipBusy) {
                                        ipBusy = true
                                        c.findPublicIp { v, _ -> ip = v ?: ""; ipBusy = false }
                                    }
                                }
                            }
                            StepAction.NONE -> null
                        }
                        val label = when {
                            // Once an IP is found, the pill shows the address itself in place of
                            // its label.
                            beat.action == StepAction.FIND_IP -> if (ip.isNotBlank()) ip else "Find my public IP"
                            else -> beat.label
                        }
                        val icon = when {
                            // Pills with no action get no icon and the outlined style, so only
                            // tappable pills look filled.
                            onTap == null -> null
                            beat.action == StepAction.FIND_IP -> if (ip.isNotBlank()) LpIcons.EyeShow else LpIcons.Refresh
                            else -> LpIcons.External
                        }
                        Pill(label, icon, onTap, if (onTap != null) PillStyle.FILLED else PillStyle.OUTLINED)(Modifier)
                    }
                }
            }
        }
        info?.caveat?.let { VSpace(10); NoteLine(it, Lp.Amber, LpIcons.InfoCircle) }
        // Link out to the provider's own guide when it has one.
        info?.guideUrl?.let { url ->
            VSpace(10)
            ActionChip("$name's own guide", LpIcons.External, { c.openUrl(url, external = true) })
        }
        VSpace(14)
        PillButton("Connect $name", LpIcons.Link, onConnect, Modifier.fillMaxWidth(), PillStyle.FILLED)
        VSpace(8)
        PillButton(selfLabel, LpIcons.Notes, onSelf, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
    }
}
