package org.zalvotix.vault.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.ui.Avatar
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.Palette2
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.Type2

@Composable
private fun ToggleIllustration(label: String) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Palette2.surfaceAlt).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The weight lets the label take the spare width, so a long label cannot squeeze the
        // switch drawing.
        Text(label, style = Type2.body, color = Palette2.ink, modifier = Modifier.weight(1f))
        // A fixed drawing of a switch in the on position, with the thumb pinned to the end. It
        // does not respond to taps.
        Box(
            Modifier.size(width = 46.dp, height = 26.dp).clip(CircleShape).background(Palette2.primary).padding(2.dp),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Box(Modifier.size(22.dp).clip(CircleShape).background(Palette2.onPrimary))
        }
    }
}

/**
 * The post-unlock autofill dialogs. While step == ASK the switch is polled
 * every second and the model is told once it is on.
 */
@Composable
fun AutofillAsk(model: VaultModel) {
    // Without platform autofill support nothing is shown and no polling starts.
    val autofill = model.platform.autofill ?: return
    val unlocked = model.keyring != null
    // Re-check once the vault is unlocked, and poll for the switch turning on.
    LaunchedEffect(unlocked) { if (unlocked) model.checkAutofillAsk() }
    // Keyed on the step, so the poll restarts on each step change and stops once the step leaves
    // ASK. It and the unlock effect are declared before the locked early return, so both stay
    // active while the vault is still locked.
    LaunchedEffect(model.autofillStep) {
        while (model.autofillStep == AutofillStep.ASK) {
            delay(1000)
            if (autofill.isOn()) model.autofillIsNowOn()
        }
    }
    if (!unlocked) return

    when (model.autofillStep) {
        AutofillStep.ASK -> LpDialog(
            title = "Fill passwords with LibreVault",
            onDismiss = { model.autofillNotNow() },
            confirm = {
                Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    PillButton("Turn it on", LpIcons.Check, { autofill.open() }, Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
                    PillButton("Not now", LpIcons.X, { model.autofillNotNow() }, Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
                }
            },
            false,
            illustration = LpIcons.Key,
        ) {
            Column {
                androidx.compose.material3.Text(
                    "LibreVault can fill logins into apps and websites. Turn it on: one switch in your settings.",
                    style = Type2.body, color = Palette2.inkSoft,
                )
                Spacer(Modifier.height(12.dp))
                ToggleIllustration("LibreVault autofill")
            }
        }

        AutofillStep.BROWSER -> {
            val browser = autofill.browserName
            // Unknown browser names fall back to generic wording, used in the title, button and
            // body line.
            val b = browser ?: "your browser"
            // Some browsers cannot be detected reliably and need a manual "Done".
            val manual = AutofillPrompt.needsDoneButton(model.browserState())
            // Poll the browser's setting until it reports on.
            LaunchedEffect(Unit) {
                delay(1000) // wait a second before the first check
                while (true) {
                    // The check runs on Dispatchers.Default, off the main thread. Any result other
                    // than ON keeps the loop going, so it ends only when the setting reports on or
                    // the step changes and this effect leaves composition.
                    if (withContext(Dispatchers.Default) { model.autofillBrowserCheck() } == AutofillPrompt.ThirdParty.ON) break
                    delay(1000)
                }
                // Reached only after the loop breaks on ON. Leaving BROWSER via "Done" or
                // dismissal cancels the effect before this call.
                model.autofillBrowserIsOn()
            }
            LpDialog(
                title = "One switch in $b",
                onDismiss = { model.autofillBrowserLater() },
                confirm = {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        PillButton("Open $b settings", LpIcons.Globe, { autofill.openBrowser() }, Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
                        // "Done" appears only where the browser state cannot be read reliably;
                        // otherwise the poll is the only way forward.
                        if (manual) {
                            PillButton("Done", LpIcons.Check, { model.autofillBrowserDone() }, Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
                        }
                    }
                },
                false,
                illustration = LpIcons.Globe,
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    androidx.compose.material3.Text(AutofillPrompt.browserLine(b), color = Lp.ink)
                    ToggleIllustration("Autofill using another service")
                }
            }
        }

        AutofillStep.ALL_SET -> {
            // Closes on its own after 3 seconds. Closing earlier removes this branch from
            // composition and cancels the timer.
            LaunchedEffect(Unit) { delay(3000); model.autofillAllSetClose() }
            LpDialog(
                title = "All set",
                onDismiss = { model.autofillAllSetClose() },
                confirm = {
                    PillButton("Close", LpIcons.Check, { model.autofillAllSetClose() }, Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
                },
                false,
                illustration = LpIcons.Check,
            ) {
                androidx.compose.material3.Text(
                    "LibreVault now fills your logins in ${autofill.browserName ?: "your browser"}.",
                    color = Lp.ink,
                )
            }
        }

        AutofillStep.NONE -> Unit
    }
}

@Composable
private fun EntryCard(item: VaultItem, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Palette2.surfaceAlt).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Avatar(item.initials, 42.dp, Palette2.primary)
        Column(Modifier.weight(1f)) {
            Text(item.name, style = Type2.title.copy(fontSize = 15.sp), color = Palette2.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Falls back from username to URL to note; ifBlank also skips whitespace-only values,
            // so one line always shows the first non-blank of the three.
            Text((item.username.ifBlank { item.url.ifBlank { item.note } }), style = Type2.body, color = Palette2.inkFaint, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Icon(LpIcons.Chevron, null, tint = Palette2.inkFaint, modifier = Modifier.size(18.dp))
    }
}
