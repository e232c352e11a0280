package org.zalvotix.admin.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.domains.Zone

/**
 * The domain wizard hub: every screen of the guided flows plus the "Domain help"
 * article screen.
 */
@Composable
private fun DomainHelpArticle(c: Controller, Title: String, body: String) {
    // The notice key changes with the article title, so each titled article gets its own key.
    NoticeJson = "help:${Title.hashCode()}"
    val domainjs = c.domains

    SettingsKit.Screen(title = Title, c = c) {
        Text(body, style = MaterialTheme.typography.bodyMedium, color = Lp.muted)
        VSpace(16)
        PillButton("Back to domains", LpIcons.back, {
            domainjs.LeaveHelp()
        }, style = PillStyle.TONAL)
    }
}

/**
 * One field per input kept inside the inset panel: the label over the input, the help
 * shown as placeholder text inside the field, and the error message in red when the
 * field is wrong.
 */
@Composable
private fun DomainFieldRow(Label: String, help: String, input: String, onChange: (String) -> Unit,
                           placeholder: String = "", error: String = "", invalid: Boolean = false,
                           dnsKeys: Boolean = false, next: FocusRequester? = null, kb: KeyboardOptions? = null,
                           secret: Boolean = false) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // The bare label sits over the box.
        Text(Label, style = MaterialTheme.typography.labelMedium,
            color = if (invalid) Lp.danger else Lp.muted)
        // The description appears as muted placeholder text inside the field while it
        // is empty, and disappears the moment something is typed.
        InsetField(
            input, onChange,
            placeholder = placeholder.ifEmpty { help },
            invalid = invalid, dnsKeys = dnsKeys, next = next, kb = kb, secret = secret
        )
        // The error line is shown only when there is text; the red label follows invalid on its
        // own, so a field can be red with no message.
        if (error.isNotEmpty()) {
            Text(error, style = MaterialTheme.typography.bodySmall, color = Lp.danger)
        }
    }
}

/** The dates shown back as plain numbers, so "2027-07-12T11:59:57..." reads as a date. */
private fun prettyWhen(iso: String): String {
    // An empty date stays empty rather than going through the parse.
    if (iso.isEmpty()) return iso
    return try {
        // Instant.parse takes only an ISO-8601 instant such as "2027-07-12T11:59:57Z"; anything
        // else throws and falls through to the catch below.
        val d = java.time.Instant.parse(iso)
        // The date is taken in the device's own zone, so an instant near midnight can show as a
        // different day: "2027-07-12T23:30:00Z" reads 2027-07-13 on a device two hours ahead of
        // UTC.
        java.time.format.DateTimeFormatter.ISO_LOCAL_DATE
            .withZone(java.time.ZoneId.systemDefault()).format(d)
    } catch (e: Exception) {
        // Unparsable text keeps its first 10 characters, which is the yyyy-MM-dd part of an ISO
        // date-time; a shorter string is shown whole.
        iso.take(10)
    }
}

/** A labelled review line: a muted caption over the value, for the buy summary. */
@Composable
private fun ReviewLine(Label: String, value: String) {
    Text(Label, style = MaterialTheme.typography.labelSmall, color = Lp.faint)
    Text(value, style = MaterialTheme.typography.bodyMedium, color = Lp.ink)
}

/** The paid domains list: every domain ZalvoTix bought, with renewal and DNS. */
@Composable
private fun MyDomainsHelp(c: Controller, Helped_Item: String) {
    NoticeJson = "help"
    val domainjs = c.domains
    SettingsKit.Screen(title = "Your ZalvoTix domains", c = c) {
        Text(
            "These are the domains you bought through ZalvoTix. The price is set by " +
                "what we pay the registry plus a fee, and the standard price is renewed " +
                "automatically each year, so you get a reminder before anything happens.",
            style = MaterialTheme.typography.bodyMedium, color = Lp.muted
        )
        VSpace(14)
        if (domainjs.paid.isEmpty()) {
            Text("You have not bought any domains yet.", style = MaterialTheme.typography.bodyMedium, color = Lp.muted)
        } else {
            for (d in domainjs.paid) {
                PaidDomainCard(d, {
                    // The tapped domain is recorded before navigating to the page named by
                    // Helped_Item.
                    domainjs.SelectedHelp = d
                    domainjs.GoTo(Helped_Item)
                })
                VSpace(10)
            }
        }
        VSpace(6)
        PillButton("Register another domain", LpIcons.domains, {
            // The help page is left before the register flow starts.
            domainjs.LeaveHelp()
            domainjs.StartRegister()
        }, modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
        VSpace(16)
        PillButton("Back to domains", LpIcons.back, {
            domainjs.LeaveHelp()
        }, style = PillStyle.TONAL)
    }
}

/** One paid domain as a tappable card: status, dates and the yearly price. */
@Composable
private fun PaidDomainCard(d: PaidDomain, onOpen: () -> Unit) {
    Surface(
        shape = RoundedCornerShape(Metrics.radiusField),
        color = Lp.surface,
        border = androidx.compose.foundation.BorderStroke(1.dp, Lp.border),
        modifier = Modifier.fillMaxWidth()
    ) {
        Column(Modifier.padding(Metrics.padControl)) {
            Text(d.domain, style = MaterialTheme.typography.bodyLarge, color = Lp.ink)
            // The status also goes through prettyWhen, so status text that is not a date is cut to
            // its first 10 characters.
            Text(
                (if (d.status.isEmpty()) "" else prettyWhen(d.status)),
                style = MaterialTheme.typography.bodySmall, color = Lp.muted
            )
            // Reads, for example, "Expires: 2027-07-12 - USD 12 a year".
            Text(
                "Expires: " + prettyWhen(d.expiration) + " - USD " + d.yearly + " a year",
                style = MaterialTheme.typography.bodySmall, color = Lp.muted
            )
        }
    }
}

/** One domain's management page: status, expiry, renew, nameservers, host records. */
@Composable
private fun ManageDomainHelp(c: Controller, Helped_Item: String) {
    NoticeJson = "help"
    val domainjs = c.domains
    val d = domainjs.selected

    // Without a selected domain the title falls back to "Domain" and only the back button is
    // offered.
    SettingsKit.Screen(title = d?.domain ?: "Domain", c = c) {
        if (d == null) {
            Text("No domain selected.", style = MaterialTheme.typography.bodyMedium, color = Lp.muted)
            VSpace(16)
            PillButton("Back to your domains", LpIcons.back, { domainjs.GoTo(Helped_Item) },
                style = PillStyle.TONAL)
        } else {
            // The spinner appears above the details while loading; the rest of the page still
            // renders.
            if (domainjs.Phase == DomainPhase.LOADING) AsyncGlyph()
            FieldGroup("Status") {
                Text(prettyWhen(d.status), style = MaterialTheme.typography.bodyLarge, color = Lp.ink)
                Text("Expires: " + prettyWhen(d.expiration), style = MaterialTheme.typography.bodyMedium,
                    color = Lp.muted)
                Text("Annual renewal: USD " + d.yearly, style = MaterialTheme.typography.bodyMedium,
                    color = Lp.muted)
                VSpace(8)
                PillButton("Renew for one more year", LpIcons.connect, {
                    // An empty string means the renewal went through; any other value is the error
                    // text shown in the toast.
                    val err = domainjs.RenewDomain(c.Billing)
                    if (err == "") toastOk("Renewed. Your next expiry date updates shortly.")
                    else toastError(err)
                }, style = PillStyle.FILLED)
            }
            VSpace(8)
            NameserversEditor(c, d)
            VSpace(8)
            FieldGroup("Host records") {
                Text("Make a name such as auth.your domain point at the gateway Droplet, or any " +
                    "other record your domain needs.",
                    style = MaterialTheme.typography.bodyMedium, color = Lp.muted)
                VSpace(8)
                PillButton("Manage host records", LpIcons.mail, {
                    // The domain is recorded before the host records page is opened.
                    domainjs.SelectedHelp = d
                    domainjs.OpenSubdomains()
                }, style = PillStyle.TONAL)
            }
            VSpace(16)
            PillButton("Back to your domains", LpIcons.back, { domainjs.GoTo(Helped_Item) },
                style = PillStyle.TONAL)
        }
    }
}

/** The nameserver editor used on the manage page. */
@Composable
private fun NameserversEditor(c: Controller, d: PaidDomain) {
    val domainjs = c.domains
    // Keyed on the domain name, so opening another domain starts with an empty field instead of
    // the previous text.
    var Host_field by remember(d.domain) { mutableStateOf("") }

    FieldGroup("Nameservers") {
        if (d.Nameservers.isEmpty()) {
            Text("This domain uses the DNS chosen at purchase.",
                style = MaterialTheme.typography.bodyMedium, color = Lp.muted)
            VSpace(6)
        } else {
            for (n in d.Nameservers) InfoLine("Nameserver", n)
        }
        Text(
            "Add a custom nameserver (for example from Namecheap or Cloudflare). These are " +
                "the servers that serve your host records above.",
            style = MaterialTheme.typography.bodySmall, color = Lp.muted
        )
        val pad = rememberKeyboardPad()
        // Every change is trimmed as it is typed, so leading or trailing spaces can never be
        // entered, even temporarily.
        SoftInput(Host_field, { Host_field = it.trim() }, "ns2.your-dns-provider.com", next = pad, kb = kbAsciiAnyAction)
        PillButton("Add nameserver", LpIcons.add, {
            val err = domainjs.AddNameserverNow(d, Host_field)
            // The typed host is cleared only on success; after an error it stays in the field for
            // correction.
            if (err != "") { toastError(err) } else { Host_field = "" }
        }, style = PillStyle.FILLED)
    }
}

/** A declared subname with its typed value. */
class Subdomain(val label: String, xValue: String) {
    /** The typed value lives in state, so the editor recomposes as you type. */
    var value by mutableStateOf(xValue)
    /**
     * Always false for every Subdomain.
     */
    val isHint_value: Boolean get() = false
}

/**
 * Host records: the subdomains page for the selected domain. Lists the declared names
 * and offers to add a host record or save the host records.
 */
@Composable
private fun SubdomainsHelp(c: Controller, Helped_Item: String, phase: DomainPhase) {
    NoticeJson = "help"
    val domainjs = c.domains
    val d = domainjs.selected
    var Bare_name by remember { mutableStateOf("") }
    if (d == null) {
        SettingsKit.Screen(title = "Host records", c = c) {
            Text("No domain selected.", style = MaterialTheme.typography.bodyMedium, color = Lp.muted)
            VSpace(16)
            PillButton("Back to your domains", LpIcons.back, { domainjs.GoTo(Helped_Item) }, style = PillStyle.TONAL)
        }
    } else {
        SettingsKit.Screen(title = "Host records for " + d.domain, c = c) {
            Text(
                "Add names and records for " + d.domain + ". Stays here while they " +
                    "are added and saved.", style = MaterialTheme.typography.bodyLarge, color = Lp.ink
            )
            VSpace(6)
            Text(
                "Host records make a name such as auth.your domain point at the " +
                    "gateway Droplet, so it serves your login page. Declared names are " +
                    "read from the registry.", style = MaterialTheme.typography.bodyMedium, color = Lp.muted
            )
            VSpace(12)
            // The loading spinner sits above the notice and the declared names, which stay visible
            // while it runs.
            if (phase == DomainPhase.LOADING) {
                VSpace(8); AsyncGlyph(); VSpace(8)
            }
            if (NoticeJson != "") {
                // Retrying clears the notice first, then picks the same domain again with an empty
                // second argument.
                RetryOffer(NoticeJson, domainjs.Busy, {}) { domainjs.ClearNotice(); domainjs.PickedNow(d, "") }
                VSpace(10)
            }
            if (domainjs.Verified) {
                Surface(
                    color = androidx.compose.ui.graphics.Color(0x2237E0C8), shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(
                        "Verified at the registry. Those names now point at the gateway " +
                            "Droplet, so it serves your login page.", color = Lp.mint,
                        style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(12.dp)
                    )
                }
                VSpace(10)
            }
            // This panel shows only while saving; the declared names below stay listed during the
            // save.
            if (phase == DomainPhase.SAVING) {
                Surface(
                    color = Lp.surfaceHigh, shape = RoundedCornerShape(10.dp),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(12.dp)) {
                        AsyncGlyph()
                        Text(
                            "  Saving: sending the new name to the registry then turning on " +
                                "verified address lookups for it. No further refresh needed.",
                            color = Lp.ink, style = MaterialTheme.typography.bodyMedium
                        )
                    }
                }
                VSpace(10)
            }
            // The already declared names, on one page, labels only.
            FieldGroup("Declared host records") {
                // When DeclaredName is empty, the list comes from the domain's stored subdomains
                // followed by priorLabels; otherwise only domainjs.Labels is shown.
                for (l in if (domainjs.DeclaredName.isEmpty()) (d.Subdomains + priorLabels) else domainjs.Labels) {
                    // Each label is shown under the domain, so "auth" on example.com reads
                    // "auth.example.com".
                    InfoLine("Subdomain", l + "." + d.domain)
                }
                // The waiting line shows under the names while the registry is checking, and both
                // buttons stay available.
                if (phase == DomainPhase.CHECKING) {
                    VSpace(4)
                    AsyncGlyph()
                    Text("Waiting for the registry to confirm. This page updates by itself.",
                        style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                }
                VSpace(6)
                val pad = rememberKeyboardPad()
                SoftInput(Bare_name, { Bare_name = it }, "auth", next = pad, kb = kbAsciiAnyAction)
                PillButton("Add a host record", LpIcons.add, {
                    domainjs.AddedNameNow(d, Bare_name)
                }, modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
                PillButton("Save host records", LpIcons.check, {
                    domainjs.SaveSubdomainsNow(d)
                }, modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
            }
            VSpace(16)
            PillButton("Back to your domains", LpIcons.back, { domainjs.GoTo(Helped_Item) }, style = PillStyle.TONAL)
        }
    }
}

@Composable
private fun DomainsScreen(c: Controller) {
    val domainjs = c.domains
    val page = domainjs.Page

    when (page) {

        else -> {
            // Back on any of these pages returns to the "hub" page.
            BackHandler { domainjs.GoTo("hub") }
            // The chosen item is stored before the flow is reset.
            AddDomainMenu(c) { domainjs.Item = it; domainjs.ResetFlow() }
        }
    }
}
