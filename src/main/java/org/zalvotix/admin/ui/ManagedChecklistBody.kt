package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.DomainPlans
import org.zalvotix.admin.app.DomainsHub
import org.zalvotix.admin.provider.ProviderInfo

/**
 * Steps for changing the domain's name servers where it was bought, with the provider's name
 * servers to paste and, when the registrar is connected, a button that sets them from the app.
 */
@Composable
internal fun ColumnScope.ManagedChecklistBody(
    state: DnsMoveState?,
    domain: String,
    registrar: ProviderInfo?,
    info: ProviderInfo,
    hub: DomainsHub,
    plans: DomainPlans,
    clip: ClipboardManager,
    controller: Controller,
) {
    // A null state gives an empty list, so the "not given yet" note shows and the confirm button
    // below stays disabled.
    val nameservers = state?.nameservers ?: emptyList()
    Text(
        "Name servers are the list that says who answers for $domain. Change them where you " +
            "bought it.", color = Lp.muted, style = MaterialTheme.typography.bodyMedium,
    )
    VSpace(8)
    Text("1. Sign in where you bought $domain", style = MaterialTheme.typography.bodyMedium)
    VSpace(4)
    val path = registrar?.nameserverPath
    // The generic wording is used when the registrar is unknown or has no nameserverPath.
    // Otherwise the path is shown as given, so a path "A > B" reads "2. Open A > B".
    val open = when {
        registrar == null || path == null ->
            "Open the domain's name server settings. They are often called Nameservers or DNS servers"
        else -> "Open $path"
    }
    Text("2. $open", style = MaterialTheme.typography.bodyMedium)
    VSpace(4)
    Text(
        "3. Choose custom name servers and paste these", style = MaterialTheme.typography.bodyMedium,
    )
    VSpace(6)
    // While the provider has not sent name servers, a note naming the provider takes the place of
    // the copy panel.
    if (nameservers.isEmpty()) {
        Text(
            "${info.name} has not given them yet. They appear here in a moment.",
            color = Lp.amber, style = MaterialTheme.typography.bodySmall,
        )
    } else {
        InsetPanel {
            nameservers.forEachIndexed { index, ns ->
                if (index > 0) HorizontalDivider(color = Lp.line)
                // truncate is false, so long host names wrap in full instead of being cut off.
                // Each row's copy button copies only that row's name server.
                InsetLine(
                    truncate = false, value = ns, copyTip = "Copy the name servers",
                    clip = clip, rowVerticalPadding = 8.dp,
                    onCopy = { controller.toast("Name servers copied") },
                )
            }
        }
    }
    VSpace(6)
    Text("4. Save", style = MaterialTheme.typography.bodyMedium)
    // All three conditions must hold. A missing state, a registrar the app cannot drive, or an
    // empty list hides the offer, and the null check lets state be used directly inside.
    if (state != null && state.registrarCan && nameservers.isNotEmpty()) {
        VSpace(10)
        Text(
            "${registrar?.name ?: "Your registrar"} is connected, so the app can set them for " +
                "you. The old ones are kept on this device first, and you can undo it.",
            color = Lp.muted, style = MaterialTheme.typography.bodySmall,
        )
        VSpace(8)
        // After registrarDone the label changes and taps do nothing, so the hub is not asked to
        // set them a second time.
        PillButton(
            if (state.registrarDone) "Set for you" else "Do it for me", LpIcons.bolt,
            onClick = { if (!state.registrarDone) hub.setAtNamecheap(domain) },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.FILLED,
        )
    }
    // A message shows only when it is not blank. It is green with a check once the registrar is
    // done, and amber with a warning otherwise.
    state?.registrarMessage?.takeIf { it.isNotBlank() }?.let {
        VSpace(8)
        NoteLine(
            message = state!!.registrarMessage,
            tint = if (state.registrarDone) Lp.green else Lp.amber,
            icon = if (state.registrarDone) LpIcons.checkCircle else LpIcons.warn,
        )
    }
    VSpace(8)
    // When the app can set them, this button is outlined so the automatic one stays the filled
    // one.
    PillButton(
        "I have set them", LpIcons.check, onClick = { plans.nameserversSet(domain) },
        modifier = Modifier.fillMaxWidth(),
        style = if (state?.registrarCan == true) PillStyle.OUTLINED else PillStyle.FILLED,
        enabled = nameservers.isNotEmpty(),
    )
    // The guide chip appears only when the registrar has a guideUrl.
    registrar?.guideUrl?.let { url ->
        VSpace(8)
        ActionChip("${registrar.name}'s own guide", LpIcons.external,
            onClick = { controller.openUrl(url, true) })
    }
}


/** A value to copy: [value] in mono, cut to one line when [truncate], and a copy button that puts it on [clip]. */
@Composable
private fun InsetLine(
    truncate: Boolean, value: String, copyTip: String, clip: ClipboardManager,
    rowVerticalPadding: Dp, onCopy: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = rowVerticalPadding), verticalAlignment = Alignment.CenterVertically) {
        // The text takes weight 1f, so the copy button keeps its place at the row's end. Without
        // truncation, lines are unlimited.
        Text(value, Modifier.weight(1f), color = Lp.ink, fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodyMedium,
            maxLines = if (truncate) 1 else Int.MAX_VALUE, overflow = if (truncate) TextOverflow.Ellipsis else TextOverflow.Clip)
        // The value is put on the clipboard before onCopy runs.
        TouchIconButton({ clip.setText(AnnotatedString(value)); onCopy() }, 36.dp) {
            Icon(LpIcons.copy, copyTip, Modifier.size(16.dp), tint = Lp.faint)
        }
    }
}
