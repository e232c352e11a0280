/*
 * Draws the body of a connect step: a chip that opens the step's page, a copyable settings panel
 * and, for one provider's address step, this computer's public address with a button that looks it
 * up. The lookup result and busy flag live in caller-owned states, which this code reads and
 * writes.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.provider.ConnectStep

@Composable
fun ColumnScope.ConnectStepContent(
    step: ConnectStep,
    controller: Controller,
    stepIdKey: String,
    clipboard: ClipboardManager,
    ipText: MutableState<String>,
    ipBusy: MutableState<Boolean>,
) {
    if (step.url != null) ActionChip(step.urlLabel, LpIcons.external) { controller.openUrl(step.url, app = false) }
    if (step.settings.isNotEmpty()) { VSpace(6); InsetPanel { copySettingsContent(step, clipboard, controller) } }
    // The address panel appears only when the key is exactly "namecheap" and the title mentions
    // "address" in any letter case.
    if (stepIdKey == "namecheap" && step.title.contains("address", ignoreCase = true)) {
        InsetPanel {
            val sText = ipText.value; CopyRow("This computer", sText.ifBlank { "Not shown yet" }, if (ipText.value.isNotBlank() && !ipText.value.contains(' ')) { { clipboard.setText(AnnotatedString(ipText.value)); controller.say("Copied.") } } else null)
        }
        VSpace(6)
        PillButton(if (ipBusy.value) "Looking…" else "Show my internet address", LpIcons.search, {
            // ipBusy blocks a second lookup while one runs and is cleared once the result is
            // written.
            if (!ipBusy.value) {
                ipBusy.value = true
                // Public address lookup on the io context; any failure yields a blank result.
                controller.scope.launch { val s = withContext(controller.p.io) { try { controller.p.http.request("GET", "https://api.ipify.org", emptyMap(), "").body.trim() } catch (e: Throwable) { "" } }; ipText.value = s.ifBlank { "Could not look it up. Search \"what is my IP\" in a browser." }; ipBusy.value = false }
            }
        }, Modifier, PillStyle.TONAL)
    }
}

/** Step content: the open-the-right-page chip, and the pasteable settings block. */
@Composable
internal fun connectStepContent(step: ConnectStep, controller: Controller, clip: ClipboardManager) {
    // This variant passes true where ConnectStepContent passes app = false, and adds an 8-unit gap
    // only when the chip was shown.
    if (step.url != null) ActionChip(step.urlLabel, LpIcons.external, { controller.openUrl(step.url, true) })
    if (step.settings.isNotEmpty()) {
        if (step.url != null) VSpace(8)
        InsetPanel { copySettingsContent(step, clip, controller) }
    }
}
