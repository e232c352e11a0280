/*
 * Builds the Compose screens for a server's domains: picking who keeps a domain's DNS, moving a
 * zone to a provider, listing records to add by hand or that clash with what is wanted, per-domain
 * checklists, and a plain guide. The composables read their state from the Controller's hubs
 * (domains, plans, dnsWanted, installer, wizard). They write back only by calling hub methods or
 * by setting fields of DomainChoice, so each redraw shows what those hubs hold at that moment.
 * Background checks run in LaunchedEffect blocks keyed by server or domain, or in coroutine scopes
 * tied to the card, and busy flags keep a second tap from starting a second request. Connect steps
 * are turned into tappable pills by the StepBeat extensions near the end, and WhatYouNeedCard
 * draws them.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.DomainChoice
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.ProviderJob
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.clickable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.DomainsHub
import org.zalvotix.admin.app.UtcStamp
import org.zalvotix.admin.app.MovePhase
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.DnsWantedHub
import org.zalvotix.admin.app.WantedRow
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.model.Server
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.verticalScroll
import org.zalvotix.admin.app.Screen
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import org.zalvotix.admin.app.PlanState
import org.zalvotix.admin.app.PlanStep
import androidx.compose.material3.IconButton
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import org.zalvotix.admin.app.DomainPlans
import org.zalvotix.admin.app.SelfRow
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.ClipboardManager
import org.zalvotix.admin.provider.ConnectStep
import androidx.compose.ui.graphics.vector.ImageVector

// The composable option row, and the company picker that builds its rows from the provider
// list and option text helpers in DnsCompanies.kt.

private fun moveNote(id: String): String = when (id) {
    "ovh" -> "OVH adds the zone for you, free, after you confirm. A basket with a price is never ordered."
    "desec" -> "deSEC adds the domain for you, free."
    else -> "Namecheap only answers for domains registered with it, so this is not offered."
}

/** Namecheap only serves DNS for domains it sells, so a move there is never offered. */
private fun canMove(id: String): Boolean = id != "namecheap"

/**
 * Wraps ChoiceRow so that a row can carry a note that appears only while the row is picked. The
 * caller decides whether it is selected and what a click does, so the row keeps no state of its
 * own. badge is passed to ChoiceRow as its country code and may be null, in which case no country
 * is shown.
 */
@Composable
private fun DnsOptionRow(
    selected: Boolean,
    title: String,
    line: String,
    pills: List<Pair<String, Color>>,
    badge: String?,
    note: String?,
    icon: @Composable () -> Unit,
    onClick: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        // The icon lambda is passed as ChoiceRow's content. The first argument is null, so any
        // leading slot ChoiceRow has stays empty here.
        ChoiceRow(null, title, line, selected, pills, content = icon, countryCode = badge, onClick = onClick)
        // The note only shows under the row that is picked.
        if (selected && note != null) {
            PageNote(LpIcons.infoCircle, note)
        }
    }
}

/**
 * Draws one row per DNS provider and then a last row for doing it by hand. When the registrar is
 * known and maps to a seller company, that company is moved to sit right after the recommended
 * providers. A click writes the pick into the DomainChoice and clears the domain's entry in
 * DomainPlans, except for a managed plan at the hosting provider. hostingFirst and registrar only
 * shape the order and the wording of the rows.
 */
@Composable
fun DnsCompanyPicker(
    c: Controller,
    choice: DomainChoice,
    hostingFirst: String?,
    registrar: String? = null,
) {
    // This is a var because it is rebuilt below when a seller is known; otherwise the order from
    // dnsCompanies is kept as it is.
    var companies = dnsCompanies(hostingFirst)
    // sellerCompany and sellerName both take the same registrar value. The seller's name is used
    // in the note text even for rows that are not the seller.
    val seller = sellerCompany(registrar)
    val sellerLabel = sellerName(registrar)
    // The seller goes right after the recommended providers.
    if (seller != null) {
        // Worked example: with [A recommended, B recommended, C, D] and seller D, the list becomes
        // [A, B, D, C]. If the seller is itself recommended, it ends up twice here, because the
        // first filter keeps it as well.
        companies = companies.filter { it.dnsRecommended } + listOf(seller) +
            companies.filter { !it.dnsRecommended && it.id != seller.id }
    }
    // distinctBy keeps the first occurrence of each id. A recommended seller therefore stays at
    // its recommended place: [A, B, A, C, D] becomes [A, B, C, D].
    for (p in companies.distinctBy { it.id }) {
        // When there is no seller, this compares each non-null id with null, so no row counts as
        // the seller.
        val isSeller = p.id == seller?.id
        val selected = choice.dns == p.id
        // Each row gets at most two pills: its automation level, then one more. The private pill
        // wins over "Recommended" when both apply, and listOfNotNull drops the missing second
        // pill.
        val pills = listOfNotNull(
            automationPill(p.automation),
            if (p.mostPrivate) privatePill()
            else if (p.dnsRecommended) "Recommended" to Lp.green
            else null,
        )
        // Only providers with freeDns get a note, and it names the seller when sellerName found
        // one. DnsOptionRow shows the note only under the selected row.
        val note = when {
            p.freeDns && sellerLabel != null ->
                "The name stays with $sellerLabel; only its DNS moves. ${Brand.name} fills in every record for you."
            p.freeDns ->
                "The name stays where you bought it; only its DNS moves. ${Brand.name} fills in every record for you."
            else -> null
        }
        // The seller's row passes null as its badge, so its country is hidden. Title and line come
        // from helpers that are told whether this row is the seller.
        DnsOptionRow(
            selected,
            dnsOptionTitle(p, isSeller),
            dnsOptionLine(p, isSeller),
            pills,
            if (isSeller) null else p.country,
            note,
            icon = { ProviderLogo(p.id, 42.dp, p.name) },
            onClick = {
                choice.dns = p.id
                choice.error = ""
                if (!canMove(p.id)) choice.move = false
                // A managed plan at the hosting provider survives picking that provider again.
                if (p.id == c.domains.plans.hostId) {
                    // The plan is looked up per domain, so picking a provider here never touches
                    // the plans of other domains.
                    val plan = c.domains.plans.get(choice.domain)
                    // Worked example: picking the hosting provider again keeps a "managed" plan
                    // but clears a "self" plan or any other mode. Picking any other provider
                    // always clears the plan (see the else branch).
                    if (plan?.mode != "managed") c.domains.plans.clear(choice.domain)
                } else {
                    c.domains.plans.clear(choice.domain)
                }
            },
        )
    }
    // The hand-made row is selected from choice.manual, not by comparing choice.dns. Its click
    // turns move off, since there is no provider to move to, and unlike the provider rows it
    // leaves the domain's plan as it is.
    DnsOptionRow(
        choice.manual,
        "I'll do it myself",
        Brand.name + " shows the records to copy",
        listOf(automationPill("manual")),
        null,
        null,
        icon = { ProviderLogo("manual", 42.dp, "Manual") },
        onClick = {
            choice.dns = "manual"
            choice.move = false
            choice.error = ""
        },
    )
}

/**
 * Shows the "where is the domain registered" options for the picked provider behind a More options
 * chip. It draws nothing when no provider is picked or when the choice is manual.
 */
@Composable
fun DomainOptionsCard(choice: DomainChoice) {
    // A null dns returns before anything is drawn, so not even the chip appears.
    val id = choice.dns ?: return
    if (choice.manual) return
    // If the catalogue has no entry for the id, the raw id is used as the name in every label
    // below.
    val name = ProviderCatalogue.byId(id)?.name ?: id
    // Without a key, remember takes choice.move only on first composition. Later changes to move
    // do not reopen the chip, but the check below still keeps the card visible while move is on.
    val open = remember { mutableStateOf(choice.move) }
    ActionChip(if (open.value) "Fewer options" else "More options", LpIcons.chevronDown, { open.value = !open.value })
    // Worked cases: chip closed and move false shows only the chip; chip closed and move true
    // still shows the card, so a chosen move is never hidden; chip open shows the card either way.
    if (!open.value && !choice.move) return
    LpCard {
        CardTitle(LpIcons.key, "Where is the domain registered?")
        VSpace(8)
        // The first radio is selected whenever move is false, so exactly one of the two radios is
        // on when both are shown.
        RadioRow(
            !choice.move,
            "Keep its records at $name",
            "The domain is already with $name, or its settings already point there. Nothing is moved.",
            onClick = { choice.move = false },
        )
        // For a provider that canMove rejects, there is no second radio, only moveNote's
        // explanation. DnsCompanyPicker has already set move to false when such a provider was
        // picked.
        if (canMove(id)) {
            RadioRow(
                choice.move,
                "Registered elsewhere, use $name for its DNS",
                "DNS is the address book that says which server a name goes to. " + moveNote(id),
                onClick = { choice.move = true },
            )
        } else {
            Text(moveNote(id), color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        // The name-server explanation appears only while the move option is chosen, under either
        // radio layout.
        if (choice.move) {
            VSpace(8)
            Brief(
                "You then change one setting at the company where you bought the domain, its name servers. The next steps show exactly what to enter, with copy buttons.",
                style = MaterialTheme.typography.bodySmall,
                color = Lp.muted,
            )
        }
    }
}

/**
 * Draws the progress ticks stored for domain d, one row per tick. State codes map to 1 = running
 * (cyan clock, text ends in an ellipsis), 2 = done (green check), 3 = failed (red warning). Any
 * other code, including 0, gets a faint clock. Nothing is drawn when the domain has no tick list.
 */
@Composable
fun TickList(c: Controller, d: String) {
    val ticks = c.domains.ticks[d] ?: return
    InsetPanel {
        ticks.forEach { t ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The pair is destructured so that icon and tint always come from the same branch.
                val (icon, tint) = when (t.state) {
                    1 -> LpIcons.clock to Lp.cyan
                    2 -> LpIcons.checkCircle to Lp.green
                    3 -> LpIcons.warn to Lp.red
                    else -> LpIcons.clock to Lp.faint
                }
                Icon(icon, null, Modifier.size(16.dp), tint = tint)
                Spacer(Modifier.width(10.dp))
                // Only state 0 gets faint text. A code above 3 has a faint icon but ink text, and
                // only state 1 gets the trailing ellipsis: "Saving" shows as "Saving…".
                Text(
                    t.text + if (t.state == 1) "…" else "",
                    color = if (t.state == 0) Lp.faint else Lp.ink,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}

@Composable
fun ResumeSetupCard(c: Controller) {
    // The card appears only when a setup draft is saved and no install is running, so it is never
    // offered while the installer is busy.
    val draft = c.settings.setupDraft ?: return
    if (c.installer.active) return
    LpCard(highlight = true) {
        // The subtitle names the draft's domain only when it is not blank; otherwise a general
        // wording is used.
        CardTitle(LpIcons.Clock, "Carry on where you left off",
            if (draft.domain.isNotBlank()) "Your setup, with ${draft.domain}" else "Your setup was not finished")
        VSpace(10)
        // Carry on hands the draft to installer.resumeDraft and Start again to discardDraft. The
        // card itself does not clear setupDraft; it disappears once the installer changes that
        // state.
        PillGrid(listOf(
            Pill("Carry on", LpIcons.ArrowRight, { c.installer.resumeDraft() }, PillStyle.FILLED),
            Pill("Start again", LpIcons.Refresh, { c.installer.discardDraft() }, PillStyle.OUTLINED),
        ))
    }
}

/** A server's set-up that stopped part way (Wizard.interrupted): carry it on at its step, or discard it. */
@Composable
fun InterruptedSetupRow(c: Controller) {
    if (c.wizard.interrupted == null) return
    LpCard(highlight = true) {
        // The name and step texts come from Wizard helpers, and the amber tone marks the row as
        // needing attention.
        PageRow(LpIcons.Clock, c.wizard.interruptedName(), "Stopped during " + c.wizard.interruptedStep(), TileTone.AMBER)
        PillGrid(listOf(
            Pill("Resume", LpIcons.ArrowRight, { c.wizard.resume() }, PillStyle.FILLED),
            Pill("Discard", LpIcons.X, { c.wizard.dismissInterrupted() }, PillStyle.OUTLINED),
        ))
    }
}

/**
 * What you will need for a provider, shown before the connection form: its
 * numbered steps, any caveat and a link to the provider's own guide.
 */
@Composable
fun WhatYouNeedCard(c: Controller, id: String, onConnect: () -> Unit, onSelf: () -> Unit, selfLabel: String = "I'll do it myself instead") {
    // The clipboard is taken from the composition once and used by every COPY pill in the card.
    val clipboard = LocalClipboardManager.current
    val name = ProviderCatalogue.byId(id)?.name ?: id
    // ip and ipBusy are remembered for the life of the card and shared by every FIND_IP pill in
    // every step, so one lookup fills all of them.
    var ip by remember { mutableStateOf("") }
    var ipBusy by remember { mutableStateOf(false) }
    // info is null for an unknown id. The card then shows zero steps, no caveat and no guide link,
    // but both buttons at the bottom still work.
    val info = ProviderCatalogue.byId(id)
    val steps = info?.steps ?: emptyList()
    LpCard(highlight = true) {
        // The subtitle counts the catalogue steps: four steps read "4 steps, then you are
        // connected".
        CardTitle(LpIcons.Key, "What you need for $name", "${steps.size} steps, then you are connected")
        steps.forEachIndexed { i, step ->
            VSpace(12)
            // Steps are numbered from 1, in catalogue order.
            NumberedStep((i + 1).toString(), step.title, null) {
                // The text is the step's body, and it falls back to detail when the body is blank.
                Text(step.body.ifBlank { step.detail }, color = Lp.Muted, fontSize = 14.sp)
                VSpace(8)
                // Each key concept is a pill; the ones that act take their action.
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Each beat turns into a tap handler chosen by its action. NONE gives null,
                    // which below also means no icon and the outlined style.
                    step.pills.forEach { beat ->
                        val onTap: (() -> Unit)? = when (beat.action) {
                            StepAction.COPY -> { { clipboard.setText(AnnotatedString(beat.target)) } }
                            StepAction.LINK -> { { c.openUrl(beat.target, app = false) } }
                            StepAction.SETTINGS -> { { c.openSettings() } }
                            StepAction.FIND_IP -> {
                                {
                                    // A second tap while a lookup is running is ignored. The
                                    // callback clears the busy flag, and a null result empties ip,
                                    // so the pill goes back to "Find my public IP".
                                    if (!ipBusy) {
                                        ipBusy = true
                                        c.findPublicIp { v, _ -> ip = v ?: ""; ipBusy = false }
                                    }
                                }
                            }
                            StepAction.NONE -> null
                        }
                        val label = when {
                            // After a lookup returns an address, the pill shows that address
                            // instead of its label. Other actions always show the beat's label.
                            beat.action == StepAction.FIND_IP -> if (ip.isNotBlank()) ip else "Find my public IP"
                            else -> beat.label
                        }
                        // Icon precedence: no action means no icon; a find-IP pill shows Refresh
                        // before a lookup and EyeShow after one; every other acting pill shows
                        // External.
                        val icon = when {
                            onTap == null -> null
                            beat.action == StepAction.FIND_IP -> if (ip.isNotBlank()) LpIcons.EyeShow else LpIcons.Refresh
                            else -> LpIcons.External
                        }
                        // Pill returns a composable that takes a Modifier, and it is called right
                        // away with a plain one. Acting pills are filled and passive ones
                        // outlined.
                        Pill(label, icon, onTap, if (onTap != null) PillStyle.FILLED else PillStyle.OUTLINED)(Modifier)
                    }
                }
            }
        }
        // The provider's caveat, if any, is shown in amber after all steps.
        info?.caveat?.let { VSpace(10); NoteLine(it, Lp.Amber, LpIcons.InfoCircle) }
        // Link out to the provider's own guide when it has one.
        info?.guideUrl?.let { url ->
            VSpace(10)
            ActionChip("$name's own guide", LpIcons.External, { c.openUrl(url, app = false) })
        }
        VSpace(14)
        // Both buttons only call the caller's callbacks, so moving to the connection form or to
        // the manual path is up to the caller.
        PillButton("Connect $name", LpIcons.Link, onConnect, Modifier.fillMaxWidth(), PillStyle.FILLED)
        VSpace(8)
        PillButton(selfLabel, LpIcons.Notes, onSelf, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
    }
}

/**
 * The DNS migration card. What it shows depends on where the move is.
 */
@Composable
fun MoveCard(c: Controller, d: String) {
    // Shows the state of a DNS move for domain d, and the actions that state allows. Every value
    // is read from the hub's MoveState on each redraw, so a phase change in the hub redraws the
    // card. Nothing is drawn when d has no move.
    val hub = c.domains
    val state = hub.moves[d] ?: return
    val clip = LocalClipboardManager.current
    // The scope is tied to this card, so a Check now launched from it is cancelled if the card
    // leaves the screen.
    val scope = rememberCoroutineScope()
    // from is the display name of the move's host provider, and the title shows it as where the
    // domain is moved to.
    val from = c.providers.displayName(state.hostId)
    // The card stays highlighted until the move reaches DONE.
    LpCard(highlight = state.phase != MovePhase.DONE) {
        // Three phases share the warning icon because each one waits on the user; all phases not
        // listed get the globe icon.
        val icon = when (state.phase) {
            MovePhase.DONE -> LpIcons.checkCircle
            MovePhase.FAILED, MovePhase.NEEDS_COMPANY_PAGE, MovePhase.NEEDS_LINK -> LpIcons.warn
            else -> LpIcons.globe
        }
        val word = when (state.phase) {
            MovePhase.CONFIRM_ORDER -> "One free order"
            MovePhase.REVIEW -> "Check the records"
            MovePhase.SET_NAMESERVERS -> "Waiting for your registrar"
            MovePhase.DONE -> "Done"
            // NEEDS_LINK names the provider to link first. With no copyFrom, displayName gets an
            // empty id.
            MovePhase.NEEDS_LINK ->
                "Link ${c.providers.displayName(state.copyFrom.orEmpty())} first"
            MovePhase.WORKING -> "Working"
            else -> "Needs a look"
        }
        CardTitle(icon, "Move $d to $from", word)
        VSpace(10)

        // While work is going on, say so.
        if (state.busy.isNotEmpty()) {
            // busy is a separate text from message, so a busy note can sit above the phase's own
            // message.
            NoteLine(state.busy, Lp.cyan, LpIcons.clock)
            VSpace(10)
        }

        // Each phase draws its own message and buttons; only the phases below have content here.
        when (state.phase) {
            MovePhase.WORKING -> NoteLine(state.message, Lp.cyan, LpIcons.clock)

            MovePhase.FAILED -> {
                NoteLine(state.message, Lp.red, LpIcons.warn)
                VSpace(10)
                // Try again restarts the move with the same host id, and startMove takes the move
                // from the beginning.
                PillButton("Try again", LpIcons.refresh,
                    { hub.startMove(d, state.hostId) }, Modifier.fillMaxWidth(),
                    PillStyle.TONAL)
            }

            MovePhase.NEEDS_LINK -> {
                NoteLine(state.message, Lp.amber, LpIcons.infoCircle)
                VSpace(10)
                // The link button appears only when copyFrom is set, and it opens that provider
                // through c.providers.open, not through a URL.
                state.copyFrom?.let { origin ->
                    PillButton("Link ${c.providers.displayName(origin)}",
                        LpIcons.link,
                        { c.providers.open(origin) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
                    VSpace(8)
                }
                PillButton("I've linked it, continue", LpIcons.check,
                    {
                        // If the zone is already ready, continuing goes straight to reviewing the
                        // records; otherwise the whole move is started again.
                        if (state.zoneReady) hub.reviewRecords(d, state.hostId)
                        else hub.startMove(d, state.hostId)
                    },
                    Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            }

            MovePhase.NEEDS_COMPANY_PAGE -> {
                NoteLine(state.message, Lp.amber, LpIcons.infoCircle)
                VSpace(10)
                // Only the company's own zone page can add it. Open that page.
                state.link?.let { page ->
                    ActionChip("Open $from's zone page", LpIcons.external,
                        { c.openUrl(page, true) })
                    VSpace(10)
                }
                // Continuing restarts the move, so whether the zone was really added is checked
                // again by startMove.
                PillButton("I've added it, continue", LpIcons.check,
                    { hub.startMove(d, state.hostId) },
                    Modifier.fillMaxWidth(), PillStyle.FILLED)
            }

            // This is the only place that calls confirmOrder, so the order happens only on this
            // button press. Not now hands the state to cancelOrder.
            MovePhase.CONFIRM_ORDER -> {
                Text(state.message, style = MaterialTheme.typography.bodyLarge)
                VSpace(4)
                Text(
                    "The basket was priced first and costs nothing. " +
                        "Nothing is ordered until you press the button.",
                    style = MaterialTheme.typography.bodySmall,
                    color = Lp.muted,
                )
                VSpace(10)
                PillButton("Create the DNS zone at $from (free)", LpIcons.check,
                    { hub.confirmOrder(d) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
                VSpace(8)
                PillButton("Not now", LpIcons.x,
                    { hub.cancelOrder(d) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            }

            MovePhase.REVIEW -> {
                Text(state.message, style = MaterialTheme.typography.bodyMedium)
                VSpace(8)

                // Show what was read; anything past 30 is counted below.
                InsetPanel {
                    // At most 30 records are listed. Worked example: 42 records show 30 lines,
                    // then "and 12 more". Each line is cut to one line with an ellipsis.
                    state.records.take(30).forEachIndexed { i, r ->
                        if (i > 0) VSpace(6)
                        Text("${r.type} ${r.name}  ${r.values.joinToString(" ")}",
                            style = MaterialTheme.typography.bodySmall,
                            color = Lp.muted, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
                if (state.records.size > 30) {
                    Text("and ${state.records.size - 30} more",
                        style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                }
                VSpace(6)
                Text("A backup of the old records is kept on this device first. Nothing is deleted.",
                    style = MaterialTheme.typography.bodySmall, color = Lp.faint)
                VSpace(10)

                // Copying shows moveBusy as its busy state, and Start without them is disabled
                // while busy, so only one choice can be in flight.
                PillButton("Copy these records", LpIcons.copy,
                    { hub.confirmCopy(d, true) },
                    Modifier.fillMaxWidth(), PillStyle.FILLED, busy = hub.moveBusy(d))
                VSpace(8)
                PillButton("Start without them", LpIcons.arrowRight,
                    { hub.confirmCopy(d, false) },
                    Modifier.fillMaxWidth(), PillStyle.OUTLINED, enabled = !hub.moveBusy(d))
            }

            MovePhase.SET_NAMESERVERS -> {
                // With toDefault, the card shows progress only: the move's message, any registrar
                // message, Check now, and an undo that is ignored while busy is non-empty.
                if (state.toDefault) {
                    NoteLine(state.message, Lp.cyan, LpIcons.clock)
                    if (state.registrarMessage.isNotBlank()) {
                        VSpace(8)
                        NoteLine(state.registrarMessage,
                            if (state.registrarDone) Lp.green else Lp.amber,
                            if (state.registrarDone) LpIcons.checkCircle else LpIcons.warn)
                    }
                    VSpace(10)
                    PillGrid(listOf(
                        Pill("Check now", LpIcons.refresh,
                            { scope.launch { checkRecordsAgain(hub, d) } }, PillStyle.TONAL),
                        Pill("Undo at Namecheap", LpIcons.arrowLeft,
                            { if (state.busy.isEmpty()) hub.undoAtNamecheap(d) }, PillStyle.OUTLINED),
                    ))
                } else {
                    // If Namecheap is connected, the app sets the name servers for you.
                    // The manual steps work with any registrar and can always be shown.
                    val useRoad = remember(d) { mutableStateOf(false) }
                    // registrarCan decides whether the app offers to set the name servers itself.
                    // Without it, only the manual steps below are shown.
                    if (state.registrarCan) {
                        Brief("Namecheap is connected, so " + Brand.name +
                            " sets the name servers of $d for you. The old ones are kept on " +
                            "this device first, and you can undo it.",
                            style = MaterialTheme.typography.bodyMedium)
                        VSpace(12)
                        // Label precedence: busy wins over done, so a running undo reads
                        // "Working…" even after the servers were set.
                        val label = when {
                            state.busy.isNotEmpty() -> "Working…"
                            state.registrarDone -> "Set at Namecheap"
                            else -> "Set them at Namecheap for me"
                        }
                        // The button is enabled only when idle and not yet done. The click also
                        // checks done, so it cannot set the servers twice.
                        PillButton(label, if (state.busy.isNotEmpty()) LpIcons.clock else LpIcons.bolt,
                            { if (!state.registrarDone) hub.setAtNamecheap(d) }, Modifier.fillMaxWidth(),
                            PillStyle.FILLED, enabled = state.busy.isEmpty() && !state.registrarDone)
                        // Undo appears only after the servers were set, and it is disabled while
                        // any work is running.
                        if (state.registrarDone) {
                            VSpace(8)
                            PillButton("Undo at Namecheap", LpIcons.refresh,
                                { hub.undoAtNamecheap(d) }, Modifier.fillMaxWidth(),
                                PillStyle.OUTLINED, enabled = state.busy.isEmpty())
                        }
                        VSpace(10)
                        // The link flips useRoad. useRoad is remembered per domain, so it resets
                        // when the card shows another domain.
                        Text(if (useRoad.value) "Hide the steps by hand" else "Do it by hand instead",
                            style = MaterialTheme.typography.bodySmall, color = Lp.cyan,
                            modifier = Modifier.clickable(role = Role.Button) { useRoad.value = !useRoad.value })
                    }
                    // The manual steps show when the app cannot set the servers, or when the
                    // person asked to do it by hand.
                    if (!state.registrarCan || useRoad.value) {
                        if (state.registrarCan) VSpace(12)
                        Brief("Set the name servers of $d at the company where you bought it. " +
                            "Name servers are the list that says who answers for the domain.",
                            style = MaterialTheme.typography.bodyMedium)
                        VSpace(12)
                        NumberedStep("1", "Sign in where you bought $d", null) {}
                        VSpace(8)
                        // The registrar's own menu path is used when registrarOf finds a known
                        // registrar; otherwise a general hint is shown.
                        val registrar = registrarOf(c, d)
                        NumberedStep("2", "Find the name servers of the domain",
                            registrar?.nameserverPath?.let { "Open $it." }
                                ?: "Often called Nameservers, or DNS servers.") {}
                        VSpace(8)
                        NumberedStep("3", "Choose custom, and enter these", null) {
                            // Only the first two name servers are shown. A missing one shows an
                            // empty value that still copies.
                            ClipRow(state.nameservers.getOrNull(0).orEmpty(), "Namecheap name server 1", clip)
                            ClipRow(state.nameservers.getOrNull(1).orEmpty(), "Namecheap name server 2", clip)
                        }
                        VSpace(8)
                        NumberedStep("4", "Save", "The change can take a few hours to reach everyone.") {}
                    }
                    // The registrar's message shows in both the automatic and the manual layout:
                    // green when done, amber otherwise.
                    if (state.registrarMessage.isNotBlank()) {
                        VSpace(8)
                        NoteLine(state.registrarMessage,
                            if (state.registrarDone) Lp.green else Lp.amber,
                            if (state.registrarDone) LpIcons.checkCircle else LpIcons.warn)
                    }
                    // "Last checked" is added only when checkedAt is above zero, and only the last
                    // five characters of the UtcStamp text are shown.
                    VSpace(12)
                    // The state moves on its own, so say that waiting is expected.
                    NoteLine("Waiting for your registrar, this can take a few hours. The app keeps " +
                        "checking; nothing else waits for it." +
                        (if (state.checkedAt > 0) " Last checked " +
                            UtcStamp.stamp(state.checkedAt).takeLast(5) + "." else ""),
                        Lp.cyan, LpIcons.clock)
                    VSpace(10)
                    // Check now calls checkRecordsAgain inside the card's scope, which restarts
                    // the move for this domain.
                    PillButton("Check now", LpIcons.refresh,
                        {
                            scope.launch { checkRecordsAgain(hub, d) }
                        }, Modifier.fillMaxWidth(), PillStyle.TONAL)
                }
            }
            MovePhase.DONE -> {
                NoteLine(state.message, Lp.green, LpIcons.checkCircle)
            }
        }
    }
}

/**
 * Reads the host id from the hub at the time of the tap rather than from the drawn state, then
 * hands the domain back to startMove.
 */
private fun checkRecordsAgain(hub: DomainsHub, domain: String) {
    hub.startMove(domain, hub.moves[domain]?.hostId ?: "")
}

/**
 * Draws one conflicting record: what the name points to now beside what it needs to be, with
 * update and leave buttons. Update calls hub.replace in the card's scope and treats a non-null
 * result as an error text for the shared err state. Leave only records the row's key in kept.
 */
@Composable
private fun conflictCardEntry(
    w: WantedRow,
    s: Server,
    scope: CoroutineScope,
    hub: DnsWantedHub,
    kept: MutableState<Set<String>>,
    err: MutableState<String>,
) {
    BodyText(w.fqdn + " switchboard")
    // Two equal-weight columns split the width evenly around the arrow, so the old and new values
    // line up.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            BodyText("now points to")
            Mono(w.found)
        }
        val typography = MaterialTheme.typography
        val bodyLarge = typography.bodyLarge
        Text(
            text = "→",
            color = Lp.blue,
            style = bodyLarge
        )
        Column(modifier = Modifier.weight(1f)) {
            BodyText("needs to be")
            Mono(w.value)
        }
    }
    Row {
        GhostButton(
            label = "update it",
            onClick = {
                err.value = ""
                scope.launch {
                    // err is cleared before the launch, so an earlier failure disappears as soon
                    // as a new attempt starts. A null result leaves it empty.
                    val result = hub.replace(s, w)
                    if (result != null) err.value = result
                }
            }
        )
        val leaveModifier = Modifier
        GhostButton(
            label = "leave it",
            modifier = leaveModifier,
            onClick = {
                // Only hides the row in this card; nothing is written.
                kept.value = kept.value + (w.fqdn + w.edit.type)
            }
        )
    }
}

/** Lists found entries that differ from what is wanted and lets the user replace or leave each one. */
@Composable
fun ConflictCard(c: Controller, s: Server) {
    val hub = c.dnsWanted
    val rows = hub.rows[s.id].orEmpty()
    // Only rows that were found but differ count as conflicts. Missing or matching records never
    // reach this card.
    val conflicts = rows.filter { it.status == "Found" && it.state == CheckState.DIFFERENT }
    // The card returns before creating its state when there are no conflicts.
    if (conflicts.isEmpty()) return
    val scope = rememberCoroutineScope()
    // kept lives only in this composition. Leaving a row writes nothing to the hub, so the row's
    // data stays unchanged there.
    val kept = remember { mutableStateOf(emptySet<String>()) }
    // A row is hidden once its fqdn and type key is in kept. Worked case: two conflicts, one left,
    // so one box remains.
    val shown = conflicts.filter { (it.fqdn + it.edit.type) !in kept.value }
    // When every conflict has been left, the card disappears entirely.
    if (shown.isEmpty()) return
    // One error text is shared by all rows, so a later failure replaces an earlier one.
    val err = remember { mutableStateOf("") }
    // LocalFlatCards is set to true for everything drawn inside this card.
    CompositionLocalProvider(LocalFlatCards provides true) { LpCard {
        CardTitle(
            icon = LpIcons.alert,
            title = "Already set to something else",
            subtitle = "Nothing is changed until you choose"
        )
        shown.forEach { w ->
            EntryBox {
                conflictCardEntry(w, s, scope, hub, kept, err)
            }
        }
        if (err.value.isNotBlank()) {
            VSpace(8)
            NoteLine(
                text = err.value,
                color = Lp.red,
                icon = LpIcons.warn
            )
        }
        VSpace(8)
        val typography = MaterialTheme.typography
        val bodySmall = typography.bodySmall
        Text(
            text = "Replacing saves a backup first and can be undone on the domain's page.",
            color = Lp.faint,
            style = bodySmall
        )
    } }
}

/**
 * Card listing the DNS records the admin adds by hand, each with its status.
 * Re-checks every minute until every row is in place; "Check now" checks at once.
 */
@Composable
fun ManualRecordsCard(c: Controller, s: Server) {
    // Lists the records wanted for server s, with a status per row. It re-checks them every minute
    // in the background, and a Check now button checks at once. The busy flag stops a second
    // manual check while one is running.
    val hub = c.dnsWanted
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // rows is null until the hub has results for this server; the subtitle then reads "Checking…".
    val rows = hub.rows[s.id]

    // Re-checks every minute until every row reads "Done". The map is read inside
    // the loop so each pass sees the latest statuses; check failures are swallowed.
    LaunchedEffect(s.id) {
        // Worked case: three rows, two Done, means check, wait 60 seconds, look again. Once all
        // three are Done, the next pass ends the effect. The effect is also cancelled when the
        // card leaves or s.id changes.
        while (true) {
            val cur = hub.rows[s.id]
            // A null or empty list keeps the loop running, so a server with no rows yet goes on
            // being checked every minute.
            if (!cur.isNullOrEmpty() && cur.all { it.status == "Done" }) return@LaunchedEffect
            runCatching { hub.check(s) }
            delay(60_000L)
        }
    }

    // A null list is not done. An empty list counts as done here, because all() is true on an
    // empty list, so the highlight goes off.
    val allDone = rows != null && rows.all { it.status == "Done" }
    LpCard(highlight = !allDone) {
        // Worked subtitle: three rows with two Done read "2 of 3 in place".
        CardTitle(
            LpIcons.notes, "Add these records",
            rows?.let { r -> "${r.count { it.status == "Done" }} of ${r.size} in place" } ?: "Checking…",
        )
        VSpace(6)
        Text("Add each one where you keep the domain's settings. The app checks every minute and ticks them off.",
            style = MaterialTheme.typography.bodySmall, color = Lp.muted)
        // One row per wanted record; icon and tint follow its status.
        (rows ?: emptyList()).forEachIndexed { i, r ->
            val (rowIcon, rowTint) = when (r.status) {
                "Done" -> LpIcons.checkCircle to Lp.green
                "Found" -> LpIcons.infoCircle to Lp.cyan
                "Wrong" -> LpIcons.warn to Lp.red
                else -> LpIcons.clock to Lp.amber
            }
            // isFirst marks only the first row, so the list item can draw its first row
            // differently.
            ListRowItem(
                leadingIcon = rowIcon,
                tint = rowTint,
                isFirst = i == 0,
                lead = {
                    Column(Modifier.padding(vertical = 10.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                        // Each part of the record gets its own copy row, so type, name and value
                        // can be pasted into separate fields.
                        CopyRow("type", r.edit.type)
                        CopyRow("name", r.fqdn)
                        CopyRow("value", r.value)
                        if (r.edit.why.isNotEmpty()) {
                            Text(r.edit.why, style = MaterialTheme.typography.labelSmall, color = Lp.muted)
                        }
                    }
                },
                trail = {
                    // Status chip for the row.
                    val (tone, text) = when (r.status) {
                        "Done" -> Lp.green to "In place"
                        "Found" -> Lp.cyan to "Not yet pointed at us"
                        "Wrong" -> Lp.red to "Wrong value"
                        else -> Lp.amber to "Not added yet"
                    }
                    Tag(text, tone)
                },
            )
        }
        VSpace(10)
        // The click is ignored while busy. runCatching makes sure busy goes back to false even
        // when the check throws.
        PillButton(if (busy) "Checking…" else "Check now", LpIcons.refresh, style = PillStyle.TONAL,
            modifier = Modifier.fillMaxWidth(), onClick = {
                if (!busy) {
                    busy = true
                    scope.launch { runCatching { hub.check(s) }; busy = false }
                }
            })
        VSpace(6)
        Text("In the name field, @ means the domain itself.", style = MaterialTheme.typography.bodySmall, color = Lp.faint)
    }
}

/**
 * The plain language guide to domains.
 */
@Composable
fun DomainGuideScreen(c: Controller) {
    // The header's back arrow and the Back button at the end both call goBack. weight(1f) lets the
    // scrolling column fill the height the header leaves.
    Column(Modifier.fillMaxSize()) {
        Page {
            Header("How domains work", "In plain words", { c.goBack() }, LpIcons.globe)
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                GuideBlocks(c)
            }
        }
    }
}

@Composable
private fun GuideBlocks(controller: Controller) {
    // Each TopicGroup gets a list of composables that take the Modifier the group supplies. Each
    // block must apply that modifier to its TopicBlock for the group's layout to reach it.
    TopicGroup("What a domain is", listOf({ m ->
        TopicBlock(
            "A domain is your address", "The name people type to reach you.", LpIcons.globe, m,
            art = TopicArt.globe,
            body = "It is the part after the @ in your email, you@yourdomain.example, and the part you type in a browser to get to a website. It points at your one server. Clients do not need one; everything they use is already there behind that name.",
        )
    }, { m ->
        TopicBlock(
            "The one you look at most", "Your single start page lives here.", LpIcons.users, m,
            art = TopicArt.people,
            body = "A domain is an address, not a custodian. The names and files behind it are protected even from the company you bought it from.",
        )
    }))

    TopicGroup("Two companies, two jobs", listOf({ m ->
        TopicBlock(
            "Who you bought it from", "Where you get and renew a name.", LpIcons.users, m,
            art = TopicArt.people,
            body = "With few exceptions this is not the company that runs your records. There are exceptions, so check what the offer covers.",
        )
    }, { m ->
        TopicBlock(
            "Who runs your records", "Where the names that find your server are kept.", LpIcons.cloud, m,
            art = TopicArt.cloud,
            body = "Somewhere has to keep the records that turn your name into your server. It can be the place you bought it, your own computer, or a company whose whole job is to run that, one for each domain you keep.",
        )
    }))

    TopicGroup("Three ways to set it up", listOf({ m ->
        TopicBlock(
            "Buy from one company and run it yourself", "Cheapest, more steps.", LpIcons.users, m,
            art = TopicArt.people,
            body = "You buy the name here, then copy a couple of values from this app into your registrar's site. The steps always start a directory lookup, then a minute or two for it to take effect.",
        )
    }, { m ->
        TopicBlock(
            "Buy directly from the company running the records", "Check the fee and renewal terms.", LpIcons.cloud, m,
            art = TopicArt.cloud,
            body = "Often the right choice when you want the fewest moving parts, but do not assume it is cheap or that buyer protections match a familiar domain registrar.",
        )
    }, { m ->
        TopicBlock(
            "Keep your own records on your computer", "For those who want full control.", LpIcons.hardDrive, m,
            art = TopicArt.devices,
            body = "This allows you to update they automatically, every time you ask.\n\n" +
                "The whole thing is instant, it's nothing nested.",
        )
    }))

    TopicGroup("Pointing a domain at a new DNS company", listOf({ m ->
        TopicBlock(
            "Write it down before you start", "Do not leave the old setup half working.", LpIcons.refresh, m,
            art = TopicArt.refresh,
            body = "The important part is that your mail keeps arriving. See what is already on the domain first and make the new setup reproduce it, rather than starting from this app's defaults alone.",
        )
    }, { m ->
        TopicBlock(
            "Wait 24 to 48 hours before you decommission", "Leave the other one running until then.", LpIcons.clock, m,
            art = TopicArt.clock,
            body = "Why 24-48 hours?\n\n" +
                "Because every place that remmembers your ip and domain name also forgets it eventually, now bad in home routers apparently.\n\n" +
                "There are many bad solutions to this, but 24-48 hours is good.\n\n" +
                "Also, you might want to make very long Zone Transfers even without deleting anything, because in this case the mail could flow or not but more risky.",
        )
    }))

    TopicGroup("What ${Brand.name} does for you", listOf({ m ->
        TopicBlock(
            "A domain is an address, not a custodian", "The creators can't take the domain from you.", LpIcons.rocket, m,
            art = TopicArt.rocket,
            body = Brand.name + " has every single record published to a hidden directory distinct from yours, signed with your own key, so the companies in the middle can only see the encrypted copy.",
        )
    }, { m ->
        TopicBlock(
            "Multiple directory entries", "One outage does not silence you.", LpIcons.refresh, m,
            art = TopicArt.refresh,
            body = "You get several independent providers (picks based on availability) to check for updates.\n\n" +
                "You can also force them to hit it all at once, or staggered, which is recommended since servers that don't route mail don't usually check the directory of course.\n\n" +
                "Also it indicates whether they got ALL the records.",
        )
    }, { m ->
        TopicBlock(
            "Recover record keys later", "If one of your devices is lost.", LpIcons.shield, m,
            art = TopicArt.shield,
            body = "You would still be able to use your devices and mail / cloud content.\n\n" +
                "But anyways its cheaper to just restore backups, but its still good.",
        )
    }))

    // One block per DNS company, all in a single group.
    val blocks = dnsCompanies().map { p ->
        val blk: @Composable (Modifier) -> Unit = { m ->
            TopicBlock(
                p.name, "${p.steps.size} short steps, then it is connected.", LpIcons.key, m,
                onOpen = null,
                art = TopicArt.cloud,
                body = p.caveat ?: p.privacy,
                content = {
                    p.steps.forEachIndexed { i, step -> Text("${i + 1}. $step") }
                },
            )
        }
        // blk has an explicit composable type so that map produces the list of composable lambdas
        // that TopicGroup expects.
        blk
    }
    // Every company from dnsCompanies, called with no argument, lands in this one group. Each
    // block shows the caveat when there is one, else the privacy text.
    TopicGroup("Connecting a company", blocks)

    // This does the same as the header's back arrow.
    PillButton("Back", LpIcons.arrowLeft, { controller.goBack() }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
}

/**
 * A server's Domains section: the domains homed on it and those it also serves, each opening its
 * own page, any move under way, the record cards, and the ways to add one.
 */
@Composable
fun DomainsSection(c: Controller, s: Server) {
    // The domains are refreshed without forcing each time the shown server changes.
    LaunchedEffect(s.id) { c.domains.refresh(force = false) }
    // rowsFor returns the domains homed on the server and those it also serves, in that order.
    val (sites, also) = c.domains.rowsFor(s)
    SectionHeader(LpIcons.globe, "Domains", sub = "The web addresses of ${s.name}")
    // The conflict and manual-record cards come first. Each hides itself or shows "Checking…" when
    // it has nothing, so they can be placed here without checks.
    ConflictCard(c, s)
    ManualRecordsCard(c, s)
    (sites + also).forEach { MoveRow(c, it.name) }
    // The list card is drawn only when there is at least one domain. Its body counts both kinds,
    // for example plural(3, "domain"). Also-served rows say so; others name the seller, or the raw
    // registrar when sellerName has no match.
    if (sites.isNotEmpty() || also.isNotEmpty()) {
        PageCard(icon = LpIcons.globe, title = "On this server", body = plural(sites.size + also.size, "domain")) {
            (sites + also).forEach { row ->
                PageRow(
                    null,
                    title = row.name,
                    sub = if (row in also) "Also on ${s.name}" else row.registrar?.let { "Bought from ${sellerName(it) ?: it}" } ?: "On ${s.name}",
                    lead = { DomainLead(row.name, row.registrar) },
                    onClick = { c.domains.open(row.name) },
                )
            }
        }
    }
    // The add options always come last, even when the server has no domains.
    AddDomainSection(c, s)
}

/**
 * The section that offers to buy a new domain, use one the person already
 * has, or read about how domains work.
 */
@Composable
fun AddDomainSection(c: Controller, s: Server) {
    // Buying resets the buy state before switching screens, so the buy screen opens fresh. The
    // other two blocks hand off to the installer's domain flow or to the guide.
    val d = c.domains
    TopicGroup(null, listOf({ m ->
        TopicBlock(
            "Buy a new domain", "Search a name and buy it in the app.", LpIcons.compass, m,
            art = TopicArt.cloud,
            onOpen = { d.buy.reset(); c.screen = Screen.BuyDomain },
            body ="You see the name, the price per year and the company before anything is bought, and press the buy button yourself.",
        )
    }, { m ->
        TopicBlock(
            "Use a domain I already have", "Add it and pick where its records are kept.", LpIcons.globe, m,
            art = TopicArt.globe,
            onOpen = { c.installer.openDomainFlow(s) },
        )
    }, { m ->
        TopicBlock(
            "How domains work", "Buy from one company or move DNS to another.", LpIcons.users, m,
            art = TopicArt.people, onOpen = { c.openDomainGuide() },
        )
    }))
}

/** Registrar of the domain: from the install facts first, else from a provider that lists it as registered. */
private fun registrarOf(c: Controller, d: String): ProviderInfo? {
    // Install facts win, but only when they are for this same domain and their registrar name is
    // known to the catalogue.
    c.installer.facts?.takeIf { it.domain == d }?.registrar?.let { ProviderCatalogue.registrarNamed(it) }?.let { return it }
    // Otherwise this takes the first provider, in the inventory map's order, that lists d as
    // registered with it and that the catalogue knows.
    c.domains.inventory.forEach { (pid, list) -> if (list.any { it.name == d && it.registered }) ProviderCatalogue.byId(pid)?.let { return it } }
    // A null result makes callers fall back to general wording instead of a registrar's own menu
    // path.
    return null
}

/** Lets the user pick between fully managed DNS and managing the records themselves. */
@Composable
fun PlanChoices(c: Controller, d: String, server: Server?, onPick: (String) -> Unit) {
    // Offers the two setup modes for domain d and marks the one stored in its plan. A tap only
    // calls onPick with "managed" or "self"; nothing is written here.
    val plans = c.domains.plans
    val existing = plans.get(d)
    val chosen = existing?.mode
    // hostName names the managed host in both the title and the body of the first option.
    val host = plans.hostName()
    TopicGroup("How should it be set up?", listOf(
        { m -> TopicBlock("Fully managed with $host", "The app keeps the records for you.", LpIcons.bolt,
            if (chosen == "managed") m.border(2.dp, Lp.cyan, RoundedCornerShape(18.dp)) else m,
            { onPick("managed") }, TopicArt.cloud, if (chosen == "managed") "Selected" else null,
            badges = listOf("Recommended" to Lp.green),
            body = "A free account at $host answers for the domain. The app writes your records there, adds the server's address and fixes them later. You change one setting, the name servers, where you bought the domain.") },
        { m -> TopicBlock("Manage it yourself", "You add the records, the app checks them.", LpIcons.notes,
            if (chosen == "self") m.border(2.dp, Lp.cyan, RoundedCornerShape(18.dp)) else m,
            { onPick("self") }, TopicArt.doc, if (chosen == "self") "Selected" else null,
            body = "You get each record with copy buttons and the registrar's menu steps. A row ticks when it resolves correctly.") },
    ))
}

/**
 * One numbered step of a checklist, with an icon for its state. The step's content shows only
 * while it is active and not done. active defaults to the step's own ACTIVE state, but callers can
 * pass their own rule.
 */
@Composable
private fun CheckRow(number: Int, step: PlanStep, open: Boolean, active: Boolean = step.state == PlanState.ACTIVE, content: @Composable ColumnScope.() -> Unit) {
    // The first step has no top gap, so the list starts flush with the card title.
    Row(Modifier.fillMaxWidth().padding(top = if (number == 1) 0.dp else 12.dp), verticalAlignment = Alignment.Top) {
        // The when is used as a value with no else, so it covers every PlanState the code knows.
        val (icon, tint) = when (step.state) {
            PlanState.DONE -> LpIcons.checkCircle to Lp.green
            PlanState.ACTIVE -> LpIcons.arrowRight to Lp.cyan
            PlanState.TODO -> LpIcons.clock to Lp.faint
        }
        Icon(icon, null, Modifier.padding(top = 2.dp).size(20.dp), tint)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("$number. ${step.title}", style = MaterialTheme.typography.bodyLarge,
                color = if (step.state == PlanState.TODO) Lp.faint else Lp.ink)
            if (step.note.isNotBlank()) Text(step.note, style = MaterialTheme.typography.bodySmall, color = Lp.faint)
            // A finished step never shows its content, even when the caller marks it active.
            if (active && step.state != PlanState.DONE) { VSpace(8); content() }
        }
    }
}

/** Shows the checklist for the domain's chosen mode. Whenever the domain or the
 *  mode changes, the plan is applied again and the domains are refreshed. */
@Composable
fun DomainChecklistCard(c: Controller, d: String, server: Server?) {
    // Shows the checklist for domain d's chosen mode, or nothing when d has no plan.
    val plans = c.domains.plans
    val plan = plans.get(d) ?: return
    // The effect re-runs when the domain or the mode changes. It applies the plan first and then
    // refreshes, so the refresh sees the newly chosen plan.
    LaunchedEffect(d, plan.mode) {
        plans.choose(d, plan.mode, server)
        c.domains.refresh(force = false)
    }

    // Any mode other than "managed" gets the do-it-yourself checklist.
    if (plan.mode == "managed") {
        ManagedChecklist(c, d)
    } else {
        SelfChecklist(c, d, server)
    }
}

@Composable
private fun ManagedChecklist(controller: Controller, domain: String) {
    val domains = controller.domains
    val plans = domains.plans
    // Without a managed provider in the catalogue, the checklist draws nothing.
    val managed = ProviderCatalogue.managed ?: return
    // The five CheckRows below read steps[0] to steps[4], so managedSteps must return at least
    // five steps.
    val steps = plans.managedSteps(domain)
    val move = domains.moves.get(domain)
    val clipboard = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val registrar = registrarOf(controller, domain)
    val connected = plans.connected()
    val allDone = steps.all { it.state == PlanState.DONE }

    LpCard(highlight = !allDone) {
        val icon = if (steps.all { it.state == PlanState.DONE }) LpIcons.CheckCircle else LpIcons.List
        val doneCount = steps.count { it.state == PlanState.DONE }
        // Worked subtitle: three of five steps done for example.org reads "3 of 5 done ·
        // example.org".
        CardTitle(icon, "Fully managed with ${managed.name}", "$doneCount of ${steps.size} done \u00b7 $domain")
        VSpace(12)
        CheckRow(1, steps[0], false) { ManagedChecklistProviderContent(managed, controller) }
        // Step 2's content shows while the account is not connected, whatever the step's own state
        // says.
        CheckRow(2, steps[1], false, !connected) { with(ManagedChecklistSteps(controller, managed, domain, plans, clipboard)) { Content() } }

        // Progress of the provider move, shown while step 2 is still open.
        if (connected && steps[1].state != PlanState.DONE && move != null &&
            move.phase in setOf(MovePhase.WORKING, MovePhase.FAILED, MovePhase.NEEDS_COMPANY_PAGE, MovePhase.NEEDS_LINK) &&
            steps[0].state == PlanState.DONE
        ) {
            VSpace(8)
            NoteLine(
                move.message,
                if (move.phase == MovePhase.WORKING) Lp.Cyan else Lp.Amber,
                if (move.phase == MovePhase.WORKING) LpIcons.Clock else LpIcons.Warn,
            )
            if (move.phase == MovePhase.FAILED) {
                VSpace(8)
                // Here Try again calls createManagedZone with the managed provider's id, not
                // startMove as in MoveCard.
                PillButton(
                    "Try again",
                    LpIcons.Refresh,
                    { domains.createManagedZone(domain, managed.id) },
                    Modifier.fillMaxWidth(),
                    PillStyle.TONAL,
                )
            }
            // A link stored on the move opens in the app's own viewer, as the true argument asks.
            move.link?.let { link ->
                VSpace(8)
                ActionChip("Open ${managed.name}", LpIcons.External) { controller.openUrl(link, true) }
            }
        }

        CheckRow(3, steps[2], false) { with(ManagedChecklistMove(move, controller, domain, managed, domains)) { Content() } }
        CheckRow(4, steps[3], false) { ManagedChecklistBody(move, domain, registrar, managed, domains, plans, clipboard, controller) }
        // The waiting step is drawn with open set and becomes active only once step 4 is done.
        CheckRow(5, steps[4], true, steps[3].state == PlanState.DONE) { ManagedWaiting(scope, domains, domain, move) }

        // The closing note appears only when all five steps are done, which is also when the card
        // loses its highlight.
        if (steps.all { it.state == PlanState.DONE }) {
            VSpace(12)
            NoteLine("${managed.name} now answers for $domain.", Lp.Green, LpIcons.CheckCircle)
        }
    }
}

// Checklist card for setting up the DNS records by hand, with a button to run the check.
@Composable
private fun SelfChecklist(c: Controller, domain: String, server: Server?) {
    // The do-it-yourself checklist for a domain. It shows the registrar's menu steps, then either
    // placeholder names or the records with their status, plus a manual Check now.
    val plans = c.domains.plans
    val clip = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // The wanted address comes from the domain's plan first, then from the server. It is null when
    // neither knows one.
    val wanted = plans.ipOf(domain) ?: server?.let { c.dnsWanted.ipOf(it) }

    // The check runs once for each pair of domain and wanted address; this card does not repeat
    // it. Any failure is swallowed.
    LaunchedEffect(domain, wanted) { wanted?.let { runCatching { plans.checkSelf(domain, it) } } }

    val rows = plans.selfRows[domain].orEmpty()
    val known = registrarOf(c, domain)

    // complete decides both the highlight and the icon, so they always change together.
    LpCard(highlight = !plans.complete(domain)) {
        val iconVec = if (plans.complete(domain)) LpIcons.checkCircle else LpIcons.notes
        // Worked subtitle: four rows with three ok read "3 of 4 in place · example.org". Without
        // an address only the domain is shown.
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
        // The registrar's record path is used when the registrar is known; otherwise a general
        // hint names the usual menu titles.
        val locate = known?.recordPath?.let { "Open $it" }
            ?: "Open the DNS records of the domain. They are often called DNS, Advanced DNS or DNS zone"
        Text("2. $locate", style = MaterialTheme.typography.bodyMedium)
        VSpace(4)
        Text("3. Add each record below and save",
            style = MaterialTheme.typography.bodyMedium)
        // The guide chip needs both a known registrar and a guide URL. The null check on this line
        // is what the !! below relies on.
        if (known != null && known.guideUrl != null) {
            VSpace(8)
            ActionChip("${known.name}'s own guide", LpIcons.external,
                { c.openUrl(known.guideUrl!!, true) })
        }

        VSpace(10)
        // Without an address, two placeholder names show which records will be needed. They are
        // not copyable.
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
                    // A DIFFERENT row is red, and its note shows the value found there. Any other
                    // row that is not ok stays amber.
                    row.state == CheckState.DIFFERENT -> LpIcons.warn to Lp.red
                    else -> LpIcons.clock to Lp.amber
                }
                ListRowItem(
                    iconVec, tint, i == 0,
                    {
                        if (row.state == CheckState.DIFFERENT) {
                            val had = row.found
                            Text("Also here: $had. Remove the one that does not belong.",
                                color = tint, style = MaterialTheme.typography.bodySmall)
                        }
                    },
                ) {
                    Column {
                        Text("${row.edit.name}.$domain", fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.bodyMedium)
                        // Only the first value of each record is shown and copied.
                        Text(row.edit.values.firstOrNull().orEmpty(), fontFamily = FontFamily.Monospace,
                            color = Lp.muted, style = MaterialTheme.typography.bodySmall)
                        IconButton(onClick = {
                            clip.setText(buildAnnotatedString { append(row.edit.values.firstOrNull().orEmpty()) })
                            c.say("Copied")
                        }) { Icon(LpIcons.copy, "Copy") }
                    }
                }
            }
            VSpace(8)
            Text("In the name field, @ means the domain itself. The app checks every minute.",
                color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            VSpace(8)
            // The busy flag stops a second check while one is running, and it is cleared even when
            // checkSelf throws.
            val label = if (busy.value) "Checking…" else "Check now"
            PillButton(label, LpIcons.refresh, {
                if (!busy.value) {
                    busy.value = true
                    scope.launch {
                        runCatching { plans.checkSelf(domain, wanted) }
                        busy.value = false
                    }
                }
            }, Modifier.fillMaxWidth(), PillStyle.TONAL)
        }
    }
}

// Intro for the managed DNS company; shows nothing when no managed company is listed.
@Composable
fun ManagedIntro(c: Controller) {
    // Shows the managed provider's intro, what will happen, and where to go next; nothing when the
    // catalogue has no managed provider. The link's text is built from the provider id, and it
    // opens signUpUrl, or stays plain when that is null.
    val info = ProviderCatalogue.managed ?: return
    TopicGroup(
        null,
        listOf<@Composable (Modifier) -> Unit>(
            { m ->
                TopicBlock(
                    title = info.name,
                    body = info.about ?: "A free DNS company.",
                    icon = LpIcons.cloud,
                    modifier = m,
                    badge = null,
                    art = TopicArt.cloud,
                    privacy = info.privacy,
                    extra = {
                        LpLink("privacy.example/${info.id}", url = info.signUpUrl)
                    },
                )
            },
            { m ->
                TopicBlock(
                    title = "What will happen",
                    body = "Your records move to ${info.name}.",
                    icon = LpIcons.Link,
                    modifier = m,
                    badge = null,
                    art = TopicArt.plug,
                    steps = {
                        Steps(
                            "Create an account",
                            "Add your domains",
                            "Generate API key",
                            "Enter the API key in ZalvoTix",
                            "Save",
                        )
                    },
                )
            },
        ),
    )
    // This card only holds a green title line that separates the intro from the where-next block.
    LpCard {
        Text("After you have the records and the API key",
            style = MaterialTheme.typography.titleSmall, color = Lp.green)
    }
    TopicGroup(null, listOf<@Composable (Modifier) -> Unit>({ m -> WhereNextBlock(m) }))
}

/** What tapping one pill of a connect step does. */
enum class StepAction { COPY, LINK, SETTINGS, FIND_IP, NONE }

/** One key concept of a connect step, shown as a pill: its label, its action and what it acts on. */
class StepBeat(val label: String, val action: StepAction, val target: String = "")

/** The text under a connect step's title. */
private val ConnectStep.body: String get() = detail

/** The step's pills: the page it opens, each setting to copy, and the address lookup of an address step. */
private val ConnectStep.pills: List<StepBeat>
    get() = buildList {
        // A step's pills come in a fixed order: the link first, then one pill per setting, then at
        // most one pill based on the step's kind.
        url?.let { add(StepBeat(urlLabel, StepAction.LINK, it)) }
        // Worked example: a setting named "Server" with value "mx.example" shows as "Server:
        // mx.example", but only "mx.example" is copied.
        settings.forEach { (name, value) -> add(StepBeat("$name: $value", StepAction.COPY, value)) }
        // Kind "address" adds the public IP lookup and "settings" adds a pill labelled with chip.
        // Any other kind adds nothing.
        when (kind) {
            "address" -> add(StepBeat("Find my public IP", StepAction.FIND_IP))
            "settings" -> add(StepBeat(chip, StepAction.SETTINGS))
        }
    }

/**
 * Muted body text, used for the labels around the two values of a conflict entry.
 */
@Composable
private fun BodyText(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium, color = Lp.muted)
}

/**
 * The found and wanted values are shown in a monospace font in ink color so they stand out from
 * the muted labels.
 */
@Composable
private fun Mono(text: String) {
    Text(text, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace), color = Lp.ink)
}

/** A value with its label, copied to the clipboard when tapped. */
@Composable
private fun ClipRow(value: String, label: String, clip: ClipboardManager) {
    // Tapping copies the value as shown, including an empty one.
    SettingLine(label, value) { clip.setText(AnnotatedString(value)) }
}

/** Numbered steps, one line each. */
@Composable
private fun Steps(vararg steps: String) {
    // The steps are numbered from 1 in the order they are passed.
    steps.forEachIndexed { i, step ->
        Text("${i + 1}. $step", style = MaterialTheme.typography.bodyMedium, color = Lp.ink)
    }
}

/** A text link that opens [url]; without a url it is plain text. */
@Composable
private fun LpLink(text: String, url: String?) {
    // LocalOpenUrl supplies the opener, so this link does not need the Controller.
    val open = LocalOpenUrl.current
    Text(
        text, style = MaterialTheme.typography.bodyMedium, color = if (url != null) Lp.cyan else Lp.muted,
        modifier = if (url != null) Modifier.clickable(role = Role.Button) { open(url) } else Modifier,
    )
}

/** Where to go once the company is ready: link it in the app, then pick it for the domain. */
@Composable
private fun WhereNextBlock(m: Modifier) {
    TopicBlock(
        "Where next", "Link the company, then pick it for your domain.", LpIcons.arrowRight, m,
        art = TopicArt.plug,
    )
}

// Placeholder art for the domain guide's topics that have no scene of their own: one solid
// shape each, in the palette's accent.

/** Devices: a solid rectangle. */
internal val TopicArt.devices: ImageVector
    get() = TopicArt.scene("devices") { p("M120 50h80v80h-80z", 0.6f, 1f, 2f) }

/** Clock: a solid disc. */
internal val TopicArt.clock: ImageVector
    get() = TopicArt.scene("clock") { p("M120 90a40 40 0 1 0 80 0a40 40 0 1 0 -80 0z", 0.6f, 1f, 2f) }

/** Rocket: a solid triangle. */
internal val TopicArt.rocket: ImageVector
    get() = TopicArt.scene("rocket") { p("M160 40 200 140 120 140z", 0.6f, 1f, 2f) }

/** Refresh: a solid diamond. */
internal val TopicArt.refresh: ImageVector
    get() = TopicArt.scene("refresh") { p("M160 40 210 90 160 140 110 90z", 0.6f, 1f, 2f, flags = 1) }
