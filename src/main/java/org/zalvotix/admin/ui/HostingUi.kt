/*
 * Builds the hosting part of a server's screen in Compose. HostingSection gets a view from the
 * controller and picks one of three layouts: a note when no company is known, a linked layout, or
 * a card offering to link. The linked layout reads shared state on c.ovh, namely remote details,
 * running actions, bills and resize state, and triggers loads through LaunchedEffect. KeyValue,
 * RevealButton, Body and fmtDate are the helpers that draw and format the individual values.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.clickable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType

import org.zalvotix.admin.app.CompanyLinks
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.model.Server

/** Hosting company of a server: its live link, actions and bills when linked,
 *  otherwise a card to link it. */
@Composable
fun HostingSection(c: Controller, s: Server) {
    val view = c.hostingOf(s)
    val company = view.company
    SectionHeader(LpIcons.Cloud, "Hosting company", "Who hosts ${s.name}")
    // With no company the move and restore rows are drawn here and the function returns, so they
    // never appear twice alongside the copies at the end.
    if (company == null) {
        LpCard { Body("This server has no hosting company on record yet. Add the server from Providers and it fills in itself.", m = 0) }
        MoveRowOnServer(c, s)
        RestoreRowOnServer(c, s)
        return
    }
    // A null company id makes canLink false, so such a company always gets the "Connect later"
    // labels.
    val canLink = company.id?.let { CompanyLinks.canLink(it) } ?: false
    // Linked needs both conditions. A company other than "ovh" falls into the unlinked branch even
    // when view.linked is true.
    val linked = company.id == "ovh" && view.linked

    // Refresh the bills once the link is live.
    LaunchedEffect(s.id, linked) { if (linked) runCatching { c.ovh.refreshBills() } }
    if (linked) {
        // Remote details are keyed by the provider's service name, not the server id. They can be
        // null until loadOne fills them, so every read below goes through remote?.
        val remote = c.ovh.remote[s.provider.serviceName]
        // Keyed on s.id only, so the load runs once per server shown rather than on every
        // recomposition.
        LaunchedEffect(s.id) { c.ovh.loadOne(s) }

        LpCard(Modifier, true) {
            Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically) {
                company.id?.let { ProviderLogo(it, size = 44.dp); Spacer(Modifier.width(12.dp)) }
                Column(Modifier.weight(1f)) {
                    Text("${company.name} connected", style = MaterialTheme.typography.titleLarge)
                    Text(c.ovh.connectedAs?.let { "Account $it" } ?: "Linked and working", color = Lp.green, style = MaterialTheme.typography.bodySmall)
                }
                Icon(LpIcons.CheckCircle, "Connected", modifier = Modifier.size(26.dp), tint = Lp.green)
            }
            VSpace(16)
            // Identity, while we have it
            EntryBox(first = true) {
                // The name row is only drawn once a remote name exists. The eye shows only when
                // the server has a host but the remote ip is blank.
                if (remote?.name != null) {
                    KeyValue(LpIcons.UserCircle, "SERVER NAME", remote.name, androidx.compose.ui.text.input.KeyboardType.Ascii, multiline = false, reveal = false,
                        trailing = { RevealButton(s.host.isNotBlank() && remote.ip.isNullOrBlank(), false) {} })
                }
            }
            if (remote?.expires != null) {
                VSpace(8); EntryBox(first = false) { KeyValue(LpIcons.Calendar, "RENEWS", remote.expires, androidx.compose.ui.text.input.KeyboardType.Ascii) }
            }
        }
        // The actions that exist on THIS server's state — nothing more.
        LpCard {
            CardTitle(LpIcons.Bolt, "From here", "Through your ${company.name} account")
            VSpace(16)
            // A non-null entry for this server means an action is in flight. Its text is shown as
            // a note, and it disables the power buttons.
            val acting = c.ovh.acting[s.id]
            if (acting != null) { NoteLine(acting, Lp.cyan, LpIcons.Clock); VSpace(8) }
            // PillGrid receives composable lambdas in the order they are added, which fixes the
            // order of the pills.
            PillGrid(buildList {
                if (c.hasConsole(s)) add {
                    PillButton("Panel", LpIcons.Monitor, { c.launchConsole(s) }, style = PillStyle.OUTLINED)
                }
                // Start when switched off, otherwise restart and stop.
                if (remote?.state == "Switched off") {
                    // Start goes through c.turnOn with the panel link instead of c.ovh. When
                    // remote is still null the state test fails, so Restart and Stop are offered.
                    add { PillButton("Start", LpIcons.Server, { c.turnOn(s, "api", view.panel) }, enabled = acting == null) }
                } else {
                    add { PillButton("Restart", LpIcons.Refresh, { c.ovh.restart(s) }, enabled = acting == null) }
                    add { PillButton("Stop", LpIcons.ChevronRight, { c.ovh.powerOff(s) }, style = PillStyle.OUTLINED, enabled = acting == null) }
                }
                view.panel?.let { p -> add { PillButton("Open panel", LpIcons.Server, { c.openUrl(p) }, style = PillStyle.OUTLINED) } }
                // Resize, unless a resize of this server is already running.
                val sizing = c.ovh.sizes
                // Only a resize already working on this same server hides the button. A running
                // resize of another server leaves it visible.
                if (sizing.canResize(s) && !(sizing.mine(s) && sizing.working))
                    add { PillButton("Resize plan", LpIcons.UserCircle, { sizing.open(s) }, style = PillStyle.OUTLINED) }
            })
        }
        ResizeCard(c, s)
        ResizeSheets(c, s)
    } else {
        LpCard {
            Box {
                Icon(LpIcons.Cloud, null, modifier = Modifier.size(120.dp).align(Alignment.TopEnd)
                    .graphicsLayer { alpha = 0.06f }, tint = Lp.peach)
                Column {
                    // The status text follows canLink. For example, a company whose id
                    // CompanyLinks rejects reads "CONNECT LATER".
                    val status = if (!canLink) "CONNECT LATER" else "NOT LINKED"
                    Pill(status, Lp.peach, false)
                    Text(company.name, modifier = Modifier.padding(top = 16.dp), style = MaterialTheme.typography.titleLarge)

                    // hostingFor is cleared before going to Providers, so that screen opens
                    // without a preset company.
                    OutlinedButton(onClick = { c.hostingFor = null; c.go(Screen.Providers) },
                        contentPadding = PaddingValues(horizontal = 12.dp)) {
                        Icon(LpIcons.UserCircle, null); Spacer(Modifier.width(6.dp)); Text("Change provider")
                    }
                }
            }
            VSpace(12)
            // One button serves both cases. When canLink is true it opens the connect screen,
            // otherwise it only shows a toast.
            PillButton(
                if (canLink) "Link ${company.name}" else "Connect later",
                LpIcons.CheckCircle,
                { if (canLink) c.go(Screen.ConnectOvh) else c.toast("${company.name} links later — your panel has a spot for it") },
                Modifier.fillMaxWidth(),
            )
        }
    }

    // Bills
    if (linked) LpCard {
        // The subtitle switches to "None to show" when the bill list is empty, and the card still
        // draws.
        CardTitle(LpIcons.Calendar, "Bills", if (c.ovh.bills.isEmpty()) "None to show" else "The latest from ${company.name}")
        // first is true only for index 0, which lets EntryBox treat the top entry differently.
        c.ovh.bills.forEachIndexed { i, b -> EntryBox(first = i == 0) {
            // A missing id shows "BILL" and a missing amount shows a dash. fmtDate turns an offset
            // timestamp into its local date, or keeps the first ten characters when parsing fails.
            KeyValue(LpIcons.CheckCircle, b.id ?: "BILL", "${b.amount ?: "—"}   ${b.date?.let(::fmtDate) ?: ""}", androidx.compose.ui.text.input.KeyboardType.Ascii)
        } }
    }

    // Manage the linked account.
    if (linked) PillButton("Manage ${company.name} account", LpIcons.Gear, { c.go(Screen.ConnectOvh) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)

    // Reached by both the linked and unlinked layouts, so these rows always end the section when a
    // company exists.
    MoveRowOnServer(c, s)
    RestoreRowOnServer(c, s)
}

/** A plain paragraph with [m] dp around it. */
@Composable
private fun Body(text: String, m: Int) {
    // m pads all four sides, and 0 adds no padding.
    Text(text, color = Lp.muted, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(m.dp))
}

/**
 * One labelled value: [icon], a small [label] over the [value], selectable; [reveal] hides it behind
 * dots until tapped. [type] and [multiline] say what the value is, for copying it as typed.
 */
@Composable
private fun KeyValue(
    icon: ImageVector,
    label: String,
    value: String,
    type: KeyboardType,
    multiline: Boolean = false,
    reveal: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
) {
    // The initial state comes from reveal once. A later change to reveal does not reset it,
    // because remember has no key.
    var shown by remember { mutableStateOf(!reveal) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), tint = Lp.faint)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(label, color = Lp.faint, style = MaterialTheme.typography.labelSmall)
            SelectionContainer {
                // The mask is always eight bullets whatever the value's length. Tapping toggles it
                // only when reveal is set, and Ascii values use a monospace font.
                Text(if (shown) value else "\u2022".repeat(8), color = Lp.strong,
                    maxLines = if (multiline) Int.MAX_VALUE else 1,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontFamily = if (type == KeyboardType.Ascii) FontFamily.Monospace else null),
                    modifier = if (reveal) Modifier.clickable { shown = !shown } else Modifier)
            }
        }
        // Drawn after the weighted column, so the trailing content sits at the row's end.
        trailing?.invoke()
    }
}

/** An eye button, drawn only when [visible]; [revealed] picks the open or shut eye. */
@Composable
private fun RevealButton(visible: Boolean, revealed: Boolean, onClick: () -> Unit) {
    // Returning early leaves no space in the row when the button is hidden.
    if (!visible) return
    TouchIconButton(onClick) {
        Icon(if (revealed) LpIcons.eyeOff else LpIcons.eye, if (revealed) "Hide" else "Show", tint = Lp.muted)
    }
}


/** A bill's date as the day it fell on; the text as given when it isn't a date. */
private fun fmtDate(date: String): String =
    runCatching { java.time.OffsetDateTime.parse(date).toLocalDate().toString() }.getOrNull()
        ?: date.take(10)
