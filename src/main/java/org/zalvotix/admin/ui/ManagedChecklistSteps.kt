/*
 * Renders a provider's connection steps as a numbered list with links and copyable settings. Below
 * the list it shows either a token field with a connect button or the LibreVaultLine handoff,
 * depending on c.secretsAvailable. The typed token is kept in c.providers.draft under "token".
 * Pressing connect calls checkAndSave for the provider and then plans.keepChecking for the domain.
 * The button label, its enabled state and the error note all follow the draft's phase.
 * ManagedChecklistStepSettings fills the inset panel for any step that names settings.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainPlans
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.provider.ConnectStep
import org.zalvotix.admin.provider.ProviderInfo

class ManagedChecklistSteps(
    private val c: Controller,
    private val info: ProviderInfo,
    private val d: String,
    private val plans: DomainPlans,
    private val clip: ClipboardManager,
) {
    @Composable
    fun ColumnScope.Content() {

    val n = c.secretsAvailable
    // The first step is skipped and numbering restarts at 1, so the second entry of info.steps is
    // shown as "1.".
    info.steps.drop(1).forEachIndexed { i, st ->
        Text("${i + 1}. ${st.title}", style = MaterialTheme.typography.bodyMedium)
        if (st.detail.isNotBlank())
            Text(st.detail, color = Lp.faint,
                style = MaterialTheme.typography.bodySmall)
        st.url?.let {
            VSpace(4)
            ActionChip(st.urlLabel, LpIcons.external) { c.openUrl(it, true) }
        }
        // the settings this step names, each with a copy action, in a panel
        // set off from the step
        if (st.settings.isNotEmpty()) {
            VSpace(6)
            InsetPanel { with(ManagedChecklistStepSettings(st, clip, c)) { Content() } }
        }
        VSpace(8)
    }
    // without secret storage here the token is handed over through LibreVaultLine
    if (!n) LibreVaultLine(c, "token")
    else {
            val hub = c.providers
            LpField("", hub.draft["token"] ?: "",
                { hub.draft["token"] = it }, isSecret = true,
                placeholder = "API token: paste it here")
            VSpace(8)
            // While CHECKING, the button reads "Checking…" and is disabled; it is also disabled
            // whenever the draft token is null or blank.
            val checking = hub.phase == DraftPhase.CHECKING
            PillButton(
                if (checking) "Checking…" else "Connect and add ${d}",
                LpIcons.link,
                onClick = {
                    hub.checkAndSave(info.id); plans.keepChecking(d)
                },
                Modifier.fillMaxWidth(), PillStyle.FILLED, enabled = !checking &&
                    !hub.draft["token"].isNullOrBlank())
            if (hub.phase == DraftPhase.FAILED && !hub.message.isNullOrBlank()) {
                VSpace(8)
                NoteLine(hub.message, Lp.red, LpIcons.warn)
            }
    }
    VSpace(6)
    Text("Nothing is shown again once it is saved.",
        color = Lp.faint, style = MaterialTheme.typography.bodySmall)
    }
}

// The settings a step names, each in a row with a copy action.
class ManagedChecklistStepSettings(private val st: ConnectStep, private val clip: ClipboardManager, private val c: Controller) {
    @Composable
    fun ColumnScope.Content() {

    // Each entry of settings is destructured into name and value, and only the value is put on the
    // clipboard.
    st.settings.forEach { (name, value) ->
        CopyRow(label = name, value = value,
            onCopy = { clip.setText(AnnotatedString(value)); c.say("Copied.") })
    }
    }
}
