package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainPlans
import org.zalvotix.admin.app.SelfRow
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.ProviderInfo

// Checklist card for setting up the DNS records by hand, with a button to run the check.
@Composable
private fun SelfChecklist(c: Controller, domain: String, server: Server?) {
    val plans = c.domains.plans
    val clip = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // Null when neither the domain plan nor the server has an address yet, and then only the
    // placeholder names are shown.
    val wanted = plans.ipOf(domain) ?: server?.let { c.dnsWanted.ipOf(it) }

    // Keyed on both values, so the check runs again when the domain or the expected address
    // changes. A failed check is caught so it cannot break the card, and nothing runs while the
    // address is unknown.
    LaunchedEffect(domain, wanted) { wanted?.let { runCatching { plans.checkSelf(domain, it) } } }

    val rows = plans.selfRows[domain].orEmpty()
    val known = registrarOf(c, domain)

    // The card is highlighted until every record for the domain is in place.
    LpCard(nudge = !plans.complete(domain)) {
        val iconVec = if (plans.complete(domain)) LpIcons.checkCircle else LpIcons.notes
        CardTitle(
            iconVec,
            "Manage it yourself",
            if (wanted == null) domain else "${rows.count { it.ok }} of ${rows.size} in place · $domain",
        )
        VSpace(10)
        Text("Add each record where you keep the settings of $domain.",
            color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
        VSpace(8)
        Text("1. Sign in where you bought $domain",
            style = MaterialTheme.typography.bodyMedium)
        VSpace(4)
        // A known registrar gives its exact menu path. Otherwise a general hint names the usual
        // menu titles.
        val locate = known?.recordPath?.let { "Open $it" }
            ?: "Open the DNS records of the domain. They are often called DNS, Advanced DNS or DNS zone"
        Text("2. $locate", style = MaterialTheme.typography.bodyMedium)
        VSpace(4)
        Text("3. Add each record below and save",
            style = MaterialTheme.typography.bodyMedium)
        // The guide chip only appears for a known registrar that has a guide URL.
        if (known != null && known.guideUrl != null) {
            VSpace(8)
            ActionChip("${known.name}'s own guide", LpIcons.external,
                { c.openUrl(known.guideUrl!!, true) })
        }

        VSpace(10)
        if (wanted == null) {
            // The server's address is not known yet, so show which names will be needed.
            listOf("@" to "The domain itself", "*" to "Every app name under it")
                .forEachIndexed { i, (name, purpose) ->
                    ListRowItem(LpIcons.clock, Lp.amber, i == 0,
                        { Icon(LpIcons.clock, null, tint = Lp.amber) }) {
                        Column {
                            Text("$name.$domain", fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.bodyMedium)
                            Text(purpose, color = Lp.muted,
                                style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            VSpace(8)
            Brief(
                "The server's address is known once it is ready. The records then " +
                    "appear here with copy buttons, and each ticks when it works.",
                style = MaterialTheme.typography.bodySmall, color = Lp.faint,
            )
        } else {
            rows.forEachIndexed { i, row ->
                val (iconVec, tint) = when {
                    row.ok -> LpIcons.checkCircle to Lp.green
                    row.state == CheckState.DIFFERENT -> LpIcons.warn to Lp.red
                    else -> LpIcons.clock to Lp.amber
                }
                ListRowItem(
                    iconVec, tint, i == 0,
                    {
                        if (row.state == CheckState.DIFFERENT) {
                            // For example, two found values show as "Also here: a, b."
                            val had = row.found.joinToString(", ")
                            Text("Also here: $had. Remove the one that does not belong.",
                                color = tint, style = MaterialTheme.typography.bodySmall)
                        }
                    },
                ) {
                    Column {
                        Text("${row.name}.$domain", fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium)
                        Text(row.value, fontFamily = FontFamily.Monospace,
                            color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                        IconButton(onClick = {
                            clip.setText(buildAnnotatedString { append(row.value) })
                            c.toasts.show(ToastTone.SUCCESS, "Copied")
                        }) { Icon(LpIcons.copy, "Copy") }
                    }
                }
            }
            VSpace(8)
            Text("In the name field, @ means the domain itself. The app checks every minute.",
                color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            VSpace(8)
            val label = if (busy.value) "Checking…" else "Check now"
            PillButton(label, LpIcons.refresh, {
                // Taps while a check is running are ignored, so only one manual check runs at a
                // time.
                if (!busy.value) {
                    busy.value = true
                    scope.launch {
                        runCatching { plans.checkSelf(domain, wanted) }
                        // Cleared after runCatching, so a failing check still re-enables the
                        // button.
                        busy.value = false
                    }
                }
            }, Modifier.fillMaxWidth(), PillStyle.TONAL)
        }
    }
}
