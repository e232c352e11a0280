/*
 * Draws the pages of the buy, rent and single-server trails. Each page reads and writes shared
 * state on the Controller's installer and wizard, then moves on with installer.advance(). Pages
 * built on StepPage name a step object; for the main action they run it through the actor from
 * rememberActor, with a StepChoice whose values are all strings. The address, hosting and plan
 * pages instead set installer and wizard fields directly. DomainEntry is shared by WantDomainPage
 * and DomainPage, and keepDomain copies its choice into the installer's want fields for the later
 * setup run. Ticks, typed names and picks live in remember, so they reset when a page leaves
 * composition.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Phase
import org.zalvotix.admin.app.RunState
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.install.BuyStep
import org.zalvotix.admin.install.DomainStep
import org.zalvotix.admin.install.EncryptStep
import org.zalvotix.admin.install.InstallLpStep
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.install.KeyStep
import org.zalvotix.admin.install.PathId
import org.zalvotix.admin.install.PickStep
import org.zalvotix.admin.install.ReinstallStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.install.buys
import org.zalvotix.admin.ovh.Money
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.provider.Capability
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderJob

// The pages of the buy, rent and backup trails: the web address, the hosting company, the plan and
// the order, the rented server and how it is set up, the install, the SSH key, the disk encryption,
// and, opened for one server, its domain and its reinstall.

// ── Web address (first page of buy and rent) ──
@Composable
fun WantDomainPage(c: Controller) {
    val installer = c.installer
    PageHero(LpIcons.globe, "A web address for it?", "Optional. Without one, the server answers at its own address.")
    // DomainEntry returns the trimmed, lowercased name, so Next validates and stores that form
    // rather than the raw field text.
    val d = DomainEntry(c)
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Skipping stores an empty wantDomain. Unlike keepDomain, it leaves wantDns and wantMove
        // as they were.
        PillButton("Not now", LpIcons.Skip, { installer.wantDomain = ""; installer.advance() },
            Modifier.weight(1f), PillStyle.OUTLINED)
        // Next needs both a valid name and a picked DNS company. keepDomain runs first, so the
        // copied values are in place before the trail moves on.
        PillButton("Next", LpIcons.arrowRight, { keepDomain(installer, d); installer.advance() },
            Modifier.weight(1f), PillStyle.FILLED, enabled = Zone.validDomain(d) && installer.choice.dns != null)
    }
}

/** The domain field, what is known of the name, and where its DNS goes; gives the name as it is meant. */
@Composable
private fun DomainEntry(c: Controller): String {
    val installer = c.installer
    val choice = installer.choice
    // The name is normalised for checking and lookup: " Example.ORG" gives "example.org". The
    // field itself only trims on each edit, so it may still show capitals.
    val d = choice.domain.trim().lowercase()
    val ok = Zone.validDomain(d)
    // Looked up once typing pauses; a name typed meanwhile cancels the look-up.
    LaunchedEffect(d) {
        // The effect restarts whenever d changes, which cancels the pending 600 ms delay. Only a
        // name left alone that long is looked up, and it is not looked up again when the facts
        // already belong to it.
        if (ok && installer.facts?.domain != d) {
            delay(600)
            // detecting is set only after the wait, so the loading line does not appear while the
            // name is still being typed.
            installer.detecting = true
            detectDomainFacts(c, d, installer)
        }
    }
    // Each edit clears choice.error, so an old failure disappears once the name changes. The
    // format message appears only for a non-blank invalid name; otherwise a non-blank stored error
    // is shown.
    LpField("Web address", choice.domain, { choice.domain = it.trim(); choice.error = "" }, placeholder = "example.org",
        error = if (choice.domain.isNotBlank() && !ok) "That isn't a domain name." else choice.error.ifBlank { null })
    // An invalid or empty name stops here, so no facts, company picker or options card are drawn
    // for it.
    if (!ok) return d
    // Facts from a lookup of an earlier name are ignored, so they never show against the name now
    // typed.
    val facts = installer.facts?.takeIf { it.domain == d }
    if (facts == null && installer.detecting) LoadingLine("Looking $d up\u2026")
    // A failed lookup shows no line. Otherwise the known parts are joined with a dot, as in
    // "Registered with … · DNS at …".
    facts?.takeIf { !it.failed }?.let { f ->
        NoteLine(listOfNotNull(f.registrar?.let { "Registered with $it" }, f.dnsCompany?.let { "DNS at $it" })
            .joinToString(" · "), Lp.cyan)
    }
    // The registrar is passed only from facts that match this name; otherwise it is null.
    DnsCompanyPicker(c, choice, installer.provider, facts?.registrar)
    DomainOptionsCard(choice)
    return d
}

/** What the setup run's domain step and [Installer.applyDomain] write. */
private fun keepDomain(installer: Installer, d: String) {
    // Copies the choice as it is now. Later edits to installer.choice do not reach the want fields
    // unless this runs again.
    installer.wantDomain = d
    installer.wantDns = installer.choice.dns
    installer.wantMove = installer.choice.move
}

// ── Hosting company ──
@Composable
fun ProviderPage(c: Controller) {
    val installer = c.installer
    val wizard = c.wizard
    var details by remember { mutableStateOf(false) }
    // Only companies that are built and can buy servers are listed, on the rent path too.
    val companies = ProviderCatalogue.forJob(ProviderJob.SERVERS)
        .filter { it.built && Capability.BUY_SERVERS in it.capabilities }
    PageHero(LpIcons.cloud, "Which hosting company?",
        if (installer.path.buys) "It makes the server, and you pay it." else "The one you rent the server from.")
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        companies.forEach { info ->
            ChoiceRow(null, info.name, info.tagline ?: info.level.words, installer.provider == info.id,
                if (c.host(info.id).connected) listOf("Connected" to Lp.green) else emptyList(),
                content = { ProviderLogo(info.id, 42.dp, info.name) }, countryCode = info.country,
            ) { installer.provider = info.id }
        }
    }
    // picked is null when no company is picked or the picked id is not in the filtered list. That
    // hides the About link and disables Next.
    val picked = companies.firstOrNull { it.id == installer.provider }
    if (picked != null) {
        LinkRow(LpIcons.infoCircle, "About ${picked.name}") { details = true }
        // details is page-local, so closing the sheet just sets it back to false.
        if (details) CompanySheet(c, picked, ProviderJob.SERVERS, { details = false })
    }
    PillButton("Next", LpIcons.arrowRight, {
        // The wizard starts afresh for the company picked: its price list, or its servers when renting.
        wizard.start()
        // buying follows the trail: true on a path that buys, false when renting.
        wizard.buying = installer.path.buys
        wizard.chooseHost()
        installer.advance()
    }, Modifier.fillMaxWidth(), PillStyle.FILLED, enabled = picked != null)
}

// ── Plan ──
@Composable
fun PlanPage(c: Controller) {
    val installer = c.installer
    val w = c.wizard
    val name = w.host.name
    // Keyed on the provider, so a newly picked company loads its catalogue once, if none is held
    // and none is loading. The retry button below passes true instead of false.
    LaunchedEffect(installer.provider) { if (w.catalogue == null && !w.catalogueBusy) w.loadCatalogue(false) }
    PageHero(LpIcons.server, "Choose a plan", "Prices from your $name account, VAT included.")
    CheckRow(w.fitsOnly, "Only plans big enough", "At least ${Plan.MIN_RAM_GB} GB of memory.") { w.fitsOnly = it }
    // Country chips appear only when there is more than one country. Tapping the selected country
    // sets it to null, which lets every country through the place filter below.
    if (w.countries.size > 1) ChipTray {
        w.countries.forEach { cc ->
            ActionChip(cc, if (w.country == cc) LpIcons.check else null) { w.country = if (w.country == cc) null else cc }
        }
    }
    if (w.catalogueBusy) LoadingLine("Asking $name for its prices\u2026")
    w.catalogueError?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
    // Try again shows only after a failed load that left no catalogue, and only while nothing is
    // loading.
    if (w.catalogue == null && w.catalogueError != null && !w.catalogueBusy) {
        PillButton("Try again", LpIcons.refresh, { w.loadCatalogue(true) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
    }
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        w.plans.forEach { plan ->
            val on = w.plan?.code == plan.code
            // Only available places count, and only those in the chosen country when one is set.
            val places = plan.places.filter { it.available && (w.country == null || it.country == w.country) }
            // With fromPrice set, the text reads "from " plus the formatted monthly price with VAT
            // and " a month".
            val price = (if (plan.fromPrice) "from " else "") + Money.format(plan.monthlyWithVat, plan.currency) + " a month"
            // A plan with no place left is marked Sold out, and tapping it does nothing. Otherwise
            // a tap picks the plan at its first place.
            ChoiceRow(LpIcons.server, plan.name, "${plan.cpu} vCPU · ${plan.ramGb} GB RAM · ${plan.diskGb} GB disk", on,
                listOf(price to Lp.cyan) + if (places.isEmpty()) listOf("Sold out" to Lp.amber) else emptyList(),
            ) { places.firstOrNull()?.let { w.pickPlan(plan, it) } }
            // Place radios show only under the selected plan, and only when it has more than one
            // place.
            if (on && places.size > 1) places.forEach { p ->
                RadioRow(w.place?.code == p.code, p.city, p.country) { w.pickPlan(plan, p) }
            }
        }
    }
    if (w.quoteBusy) LoadingLine("Asking $name for the price\u2026")
    w.quoteError?.let { NoteLine(it, Lp.red, LpIcons.warn) }
    w.quoteLink?.let { link -> LinkRow(LpIcons.external, "Open $name") { c.openUrl(link) } }
    // Next needs a quote, and no quote still loading.
    PillButton("Next", LpIcons.arrowRight, { installer.advance() }, Modifier.fillMaxWidth(), PillStyle.FILLED,
        enabled = w.quote != null && !w.quoteBusy)
}

// ── Order ──
@Composable
fun ConfirmPage(c: Controller) {
    val installer = c.installer
    val w = c.wizard
    val ctx = installer.ctx()
    val actor = rememberActor(c)
    var agreed by remember { mutableStateOf(false) }
    var confirmed by remember { mutableStateOf(false) }
    val q = w.quote
    val name = w.host.name
    val done = w.buyPhase == Phase.DONE
    val working = w.buyPhase == Phase.RUNNING
    // The new server is the trail's from here on: nothing else hands it to the pages after this one.
    val onward = { installer.serverId = w.serverId; installer.advance() }
    // The main button reads Order until the buy phase is DONE, then Next. Unless done, it is
    // hidden while the order runs or a purchase waits. Ordering needs a quote and both ticks.
    StepPage(c, BuyStep, if (done) "Next" else "Order", if (done) LpIcons.arrowRight else LpIcons.check,
        showMain = done || (w.purchase == null && !working),
        enabled = done || (q != null && agreed && confirmed), busy = actor.busy,
        onMain = {
            if (done) onward()
            else actor.run(BuyStep, ctx, StepChoice("buy", "Order",
                values = mapOf("agreed" to "$agreed", "confirmed" to "$confirmed")))
        }) {
        if (q != null) LpCard {
            CardTitle(LpIcons.server, "${q.plan.name} in ${q.place.city}",
                "${q.plan.cpu} vCPU · ${q.plan.ramGb} GB RAM · ${q.plan.diskGb} GB disk")
            VSpace(8)
            // withTaxText is shown as given when present. Otherwise the price is formatted with "
            // an hour" or " a month", depending on q.hourly.
            Text(q.withTaxText ?: (Money.format(q.withTax, q.currency) + if (q.hourly) " an hour" else " a month"),
                color = Lp.strong, style = MaterialTheme.typography.titleMedium)
            Text(if (q.exact) "VAT included" else "About this much, VAT included", color = Lp.muted,
                style = MaterialTheme.typography.bodySmall)
            q.note?.let { VSpace(6); NoteLine(it) }
            q.contracts.forEach { (title, url) -> LinkRow(LpIcons.external, title) { c.openUrl(url) } }
        }
        // Both ticks are asked for only before any purchase exists. They are page-local, so they
        // start unticked whenever the page is shown anew.
        if (!done && w.purchase == null) {
            AgreeBox(agreed, AnnotatedString("I agree to $name's terms."), onChange = { agreed = it })
            AgreeBox(confirmed, AnnotatedString("Order it: real money is spent."), onChange = { confirmed = it })
        }
        // The message is red on FAILED, green on DONE and cyan in every other phase.
        if (w.buyMessage.isNotBlank()) NoteLine(w.buyMessage, when (w.buyPhase) {
            Phase.FAILED -> Lp.red
            Phase.DONE -> Lp.green
            else -> Lp.cyan
        })
        w.buyLink?.let { link ->
            PillButton("Pay at $name", LpIcons.external, { c.openUrl(link) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        }
        // An order waiting for payment, or one that may have gone through, is looked for in the account.
        if (!done && !working && (w.purchase != null || w.orderUnclear)) {
            PillButton("Check", LpIcons.refresh, { w.checkOrder() }, Modifier.fillMaxWidth(), PillStyle.FILLED)
        }
        // Each candidate row takes that existing server into the wizard and moves on, the same way
        // as after an order.
        w.orderCandidates.forEach { r -> RemoteRow(c, r, false) { w.pickExisting(r); onward() } }
        ErrorLine(actor)
    }
}

// ── The rented server ──
@Composable
fun PickPage(c: Controller) {
    val installer = c.installer
    val hub = c.wizard.hub
    val ctx = installer.ctx()
    val actor = rememberActor(c)
    // Starts from the wizard's remote id, so a server picked earlier stays selected.
    var picked by remember { mutableStateOf(c.wizard.remoteId) }
    // Keyed on the hub and its connection. Connecting, or switching to another hub, loads the
    // server list once if it is empty.
    LaunchedEffect(hub.id, hub.connected) { if (hub.connected && hub.remoteList.isEmpty()) hub.loadRemote() }
    // The button is enabled only while the picked id is in the list, so an id that is no longer
    // listed blocks it.
    StepPage(c, PickStep, "Use this server", enabled = hub.remoteList.any { it.id == picked }, busy = actor.busy,
        onMain = {
            actor.run(PickStep, ctx, StepChoice("pick", "Pick", values = mapOf("remoteId" to picked.orEmpty()))) {
                // On success, the chosen server becomes the trail's server before the trail moves
                // on.
                installer.serverId = it.serverId
                installer.advance()
            }
        }) {
        // The loading line shows only while the list is empty, so a reload keeps the rows already
        // shown.
        if (hub.remoteBusy && hub.remoteList.isEmpty()) LoadingLine("Asking ${hub.provider.name} for your servers\u2026")
        hub.remoteError?.let { NoteLine(it, Lp.red, LpIcons.warn) }
        // The empty message needs an idle load with no error, so it does not show before the first
        // answer.
        if (!hub.remoteBusy && hub.remoteError == null && hub.remoteList.isEmpty()) {
            NoteLine("There is no server in your ${hub.provider.name} account.", Lp.muted)
        }
        hub.remoteList.forEach { r -> RemoteRow(c, r, picked == r.id) { picked = r.id } }
        ErrorLine(actor)
    }
}

// ── How the rented server is set up ──
@Composable
fun RentChoicePage(c: Controller) {
    val installer = c.installer
    val w = c.wizard
    // Only the draft value "yes" means erase; a missing entry counts as keeping.
    val erase = installer.draft["erase"] == "yes"
    var typed by remember { mutableStateOf("") }
    PageHero(LpIcons.server, "How should ${w.serverName.ifBlank { "it" }} be set up?", null)
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        ChoiceRow(LpIcons.check, "Keep what is on it", "ZalvoTix goes on next to what runs there now.", !erase) {
            installer.draft["erase"] = "no"
        }
        ChoiceRow(LpIcons.trash, "Erase it to a clean system", "A fresh Debian with your key. Everything on it is deleted.",
            erase, tint = Lp.red) { installer.draft["erase"] = "yes" }
    }
    // The setup run erases it later with the name typed here.
    if (erase) EraseConfirm(c, typed) { typed = it }
    // Erasing needs the server's name typed to match and a key picked; keeping needs neither.
    PillButton("Next", LpIcons.arrowRight, {
        // Writes "no" explicitly when keeping, so the draft always holds an answer when the trail
        // moves on.
        if (!erase) installer.draft["erase"] = "no"
        installer.advance()
    }, Modifier.fillMaxWidth(), PillStyle.FILLED, enabled = !erase || (w.nameMatches(typed) && w.key != null))
}

/** Before a server is erased: a warning when it is in use, its name typed, and the key the new system gets. */
@Composable
private fun EraseConfirm(c: Controller, typed: String, onTyped: (String) -> Unit) {
    val w = c.wizard
    // The in-use warning only informs here. ReinstallPage adds its own tick to go ahead anyway.
    if (w.inUse()) NoteLine("${w.serverName} looks to be in use. Erasing it deletes what runs there.", Lp.red, LpIcons.warn)
    LpField("Type ${w.serverName} to confirm", typed, onTyped)
    KeyRows(c)
}

/** The SSH keys this device offers, with the wizard's key picked among them. */
@Composable
private fun KeyRows(c: Controller) {
    val w = c.wizard
    // Keys are reloaded each time these rows enter composition.
    LaunchedEffect(Unit) { w.loadKeys() }
    LpCard {
        CardTitle(LpIcons.key, "The key that logs in", null) { KeyPickerInfo(c.p.device.kind == "android")() }
        VSpace(6)
        if (w.keys.isEmpty()) NoteLine("This ${here(c)} offers no SSH key yet.", Lp.amber, LpIcons.warn)
        // The wizard's key is matched by its key line. A key with no file is labelled as coming
        // from the SSH agent.
        w.keys.forEach { k -> RadioRow(w.key?.line == k.line, k.label, k.file ?: "SSH agent") { w.key = k } }
    }
}

// ── Install ──
@Composable
fun InstallPage(c: Controller) {
    val installer = c.installer
    // A single server, or the mail-use path, gets the single-install page instead of the trail's
    // run.
    if (installer.single || installer.path == PathId.MAIL_USE) { InstallOnePage(c); return }
    val run = installer.run
    // On a trail the setup run does what the earlier pages decided, one step after the other.
    StepPage(c, InstallLpStep, when {
        run.finished -> "Next"
        run.error.isNotBlank() -> "Try again"
        else -> "Start"
    }, if (run.finished) LpIcons.arrowRight else LpIcons.download, showMain = !run.running, busy = run.running,
        onMain = { if (run.finished) installer.advance() else run.start() }) {
        LpCard {
            CardTitle(LpIcons.clock, "What happens", if (run.running) "About ${run.minutesLeft} min left" else null)
            VSpace(8)
            // While the run has no steps yet, run.plan() supplies the list, so the page shows what
            // will happen before Start.
            run.steps.ifEmpty { run.plan() }.forEach { st ->
                val (icon, tint) = when (st.state) {
                    RunState.DONE -> LpIcons.checkCircle to Lp.green
                    RunState.NOW -> LpIcons.clock to Lp.cyan
                    RunState.FAILED -> LpIcons.warn to Lp.red
                    // Pending steps use the same icon as done ones and differ only by the faint
                    // tint.
                    RunState.PENDING -> LpIcons.checkCircle to Lp.faint
                }
                IconRow(icon, tint, st.title, st.note.ifBlank { null })
            }
        }
        RunExtras(c)
        ErrorLine(run.error)
        // The done card shows only after the run has finished and the server is known to run
        // ZalvoTix. A null runsZalvoTix counts as no.
        installer.subject()?.takeIf { run.finished && it.runsZalvoTix == true }?.let { InstallDoneCard(c, it, false) }
    }
}

/** The install for one server: started here, followed here, and its result. */
@Composable
private fun InstallOnePage(c: Controller) {
    val installer = c.installer
    val w = c.wizard
    val ctx = installer.ctx()
    val actor = rememberActor(c)
    val det = InstallLpStep.detect(ctx)
    // The wizard's install counts only when it is this server's.
    val mine = w.serverId == ctx.serverId
    // NEEDS_INPUT counts as running, so the main button stays hidden while the job waits for
    // input.
    val running = mine && (w.installPhase == Phase.RUNNING || w.installPhase == Phase.NEEDS_INPUT)
    // Done comes either from the wizard's finished install for this server or from the step
    // detecting Done or Found. Found is also passed on to the done card.
    val done = (mine && w.installPhase == Phase.DONE) || det is StepStatus.Done || det is StepStatus.Found
    StepPage(c, InstallLpStep, if (done) "Next" else "Install it", if (done) LpIcons.arrowRight else LpIcons.download,
        showMain = !running, busy = actor.busy,
        onMain = { if (done) installer.advance() else actor.run(InstallLpStep, ctx, StepChoice("install", "Install")) }) {
        if (running) LpCard(highlight = true) {
            CardTitle(LpIcons.clock, "Installing ZalvoTix", "This takes a few minutes")
            VSpace(12)
            StepList(w.installSteps, w.installAt, false)
        }
        // A leftover message shows only for this server and only when not running: red after a
        // failure, amber otherwise.
        if (mine && !running && w.installMessage.isNotBlank()) {
            NoteLine(w.installMessage, if (w.installPhase == Phase.FAILED) Lp.red else Lp.amber, LpIcons.warn)
        }
        RunExtras(c)
        installer.subject()?.takeIf { done }?.let { InstallDoneCard(c, it, det is StepStatus.Found) }
        ErrorLine(actor)
    }
}

/** What a running job may ask for or show: the rescue system's password, and the terminal it runs in. */
@Composable
private fun RunExtras(c: Controller) {
    val w = c.wizard
    if (w.wantsRescuePassword) {
        // pw is remembered inside the if, so it is dropped when the request goes away. It is sent
        // as a char array and cleared at once.
        var pw by remember { mutableStateOf("") }
        LpCard {
            CardTitle(LpIcons.lock, "The rescue system's password", "The one ${w.host.name} gave for it.")
            VSpace(8)
            LpField("Password", pw, { pw = it }, password = true)
            VSpace(8)
            PillButton("Send", LpIcons.arrowRight, { w.submitRescuePassword(pw.toCharArray()); pw = "" },
                Modifier.fillMaxWidth(), PillStyle.FILLED, enabled = pw.isNotEmpty())
        }
    }
    // The button opens the newest tab. Its label depends on whether the device can show a
    // terminal.
    if (w.tabIds.isNotEmpty()) {
        PillButton(if (c.p.device.canTerminal) "Show the terminal" else "Show what it prints", LpIcons.terminal,
            { w.viewTab = w.tabIds.lastOrNull() }, Modifier.fillMaxWidth(), PillStyle.TONAL)
    }
}

// ── SSH key ──
@Composable
fun KeyPage(c: Controller) {
    val installer = c.installer
    val ctx = installer.ctx()
    val actor = rememberActor(c)
    val done = KeyStep.detect(ctx) is StepStatus.Done
    val choices = KeyStep.explain(ctx).choices
    // Keyed on choices, so a new list resets the pick to its default choice, else its first
    // choice, else null.
    var pick by remember(choices) { mutableStateOf((choices.firstOrNull { it.default } ?: choices.firstOrNull())?.id) }
    val choice = choices.firstOrNull { it.id == pick }
    // One of the device's keys is the wizard's key; the others are the step's to act on.
    val own = pick == "own"
    // Operator precedence makes this "done, or a choice picked plus, for own, a wizard key".
    StepPage(c, KeyStep, "Next", enabled = done || choice != null && (!own || c.wizard.key != null), busy = actor.busy,
        onMain = {
            when {
                // When done, or with no choice, the page just moves on. own records the choice
                // without running the step. Any other choice runs the step and moves on from its
                // callback.
                done || choice == null -> installer.advance()
                own -> { ctx.choose(KeyStep.id, "own"); installer.advance() }
                else -> actor.run(KeyStep, ctx, choice) { installer.advance() }
            }
        }) {
        // Once the step is done, the choices and key rows are hidden.
        if (!done) {
            choices.forEach { ch -> RadioRow(pick == ch.id, ch.label, ch.hint.ifBlank { null }) { pick = ch.id } }
            if (own) KeyRows(c)
        }
        ErrorLine(actor)
    }
}

// ── Disk encryption ──
@Composable
fun EncryptPage(c: Controller) {
    val installer = c.installer
    val w = c.wizard
    val ctx = installer.ctx()
    val actor = rememberActor(c)
    val draft = installer.draft
    val pw = draft["pw"].orEmpty()
    val again = draft["again"].orEmpty()
    // A stored save value parses as true only for "true", in any case. With no stored value, the
    // default follows c.secretsAvailable.
    val save = draft["save"]?.toBoolean() ?: c.secretsAvailable
    val det = EncryptStep.detect(ctx)
    val running = w.encPhase == Phase.RUNNING || w.encPhase == Phase.NEEDS_INPUT
    val done = det is StepStatus.Done || det is StepStatus.Found
    // Encrypt needs a non-empty password typed the same way twice.
    StepPage(c, EncryptStep, if (done) "Next" else "Encrypt", if (done) LpIcons.arrowRight else LpIcons.lock,
        showMain = !running, enabled = done || (pw.isNotEmpty() && pw == again), busy = actor.busy,
        onMain = {
            if (done) installer.advance()
            else actor.run(EncryptStep, ctx, StepChoice("encrypt", "Encrypt",
                values = mapOf("password" to pw, "again" to again, "save" to "$save")))
        }) {
        // Running is tested first, so the progress card shows even when the step already detects
        // the disk.
        when {
            running -> LpCard(highlight = true) {
                CardTitle(LpIcons.lock, "Encrypting the disk", "This takes a while")
                VSpace(12)
                StepList(w.encryptSteps, w.encAt, false)
                w.scriptNote?.let { VSpace(8); NoteLine(it, Lp.green, LpIcons.shield) }
                VSpace(12)
                PillButton("Stop", LpIcons.x, { w.cancelEncrypt() }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            }
            done -> {
                w.summary?.let { sum ->
                    LpCard(highlight = true) {
                        CardTitle(LpIcons.checkCircle, "Encrypted and unlocked", w.scriptNote)
                        VSpace(8)
                        with(EncryptSummaryRows(c, sum)) { Content() }
                    }
                }
                if (w.includeMissing) {
                    PillButton("Add it to your SSH config", LpIcons.terminal, { w.addInclude() },
                        Modifier.fillMaxWidth(), PillStyle.TONAL)
                }
            }
            else -> {
                LpCard { with(EncryptPasswordCard(EncryptStep.explain(ctx), pw, draft, w, again, c, save)) { Content() } }
                // Asks the step to generate a password instead. The button is disabled while the
                // actor is busy.
                PillButton("Make a password for me", LpIcons.key, {
                    actor.run(EncryptStep, ctx, StepChoice("encrypt", "Generate", values = mapOf("generate" to "true")))
                }, Modifier.fillMaxWidth(), PillStyle.OUTLINED, enabled = !actor.busy)
            }
        }
        RunExtras(c)
        ErrorLine(actor)
    }
}

// ── A domain for one server ──
@Composable
fun DomainPage(c: Controller) {
    val installer = c.installer
    // When no server is set for this page, nothing is drawn.
    val s = installer.domainServer ?: return
    var applied by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    var failed by remember { mutableStateOf("") }
    val choice = installer.choice
    StepPage(c, DomainStep, if (applied) "Done" else "Add it", if (applied) LpIcons.check else LpIcons.globe,
        enabled = applied || (Zone.validDomain(choice.domain) && choice.dns != null), busy = working,
        onMain = {
            if (applied) installer.leave()
            else {
                // The normalised name and the DNS choice are stored before the task is launched.
                keepDomain(installer, choice.domain.trim().lowercase())
                working = true
                c.scope.launch {
                    // Any exception becomes the shown error, using its message or a fallback text.
                    // The page counts as applied only when no error text is left.
                    failed = runCatching { applyDomainTask(installer, s) }.exceptionOrNull()?.let { it.message ?: "It didn't work." }.orEmpty()
                    working = false
                    applied = failed.isEmpty()
                }
            }
        }) {
        if (!applied) {
            val d = DomainEntry(c)
            val dns = choice.dns
            // Plan choices and the checklist appear only for a valid name whose DNS goes to the
            // domains' plan host.
            if (Zone.validDomain(d) && dns != null && dns == c.domains.plans.hostId) {
                PlanChoices(c, d, s) { c.domains.plans.choose(d, it, s) }
                DomainChecklistCard(c, d, s)
            }
            // A DNS company with no account yet gets a card to add one, or to switch this choice
            // to manual.
            if (dns != null && dns != "manual" && c.providers.accountsOf(dns).isEmpty()) {
                WhatYouNeedCard(c, dns, { c.providers.open(dns) }, { choice.dns = "manual" })
            }
        } else {
            TickList(c, installer.wantDomain)
            installer.domainNotes.forEach { NoteLine(it, Lp.amber, LpIcons.warn) }
            NoteLine("${installer.wantDomain} is kept for ${s.name}.", Lp.green, LpIcons.checkCircle)
        }
        ErrorLine(failed)
    }
}

// ── Reinstall ──
@Composable
fun ReinstallPage(c: Controller) {
    val installer = c.installer
    val w = c.wizard
    val ctx = installer.ctx()
    val actor = rememberActor(c)
    var typed by remember { mutableStateOf("") }
    var anyway by remember { mutableStateOf(false) }
    val done = w.reinstallPhase == Phase.DONE
    val running = w.reinstallPhase == Phase.RUNNING
    // Erasing needs the typed name and a key. On a server that looks in use, it also needs the
    // Erase anyway tick.
    StepPage(c, ReinstallStep, if (done) "Next" else "Erase and reinstall", if (done) LpIcons.arrowRight else LpIcons.refresh,
        showMain = !running, enabled = done || (w.nameMatches(typed) && w.key != null && (anyway || !w.inUse())),
        busy = actor.busy,
        onMain = {
            if (done) { w.continueToEncrypt(); installer.advance() }
            else actor.run(ReinstallStep, ctx, StepChoice("reinstall", "Reinstall",
                values = mapOf("typed" to typed, "override" to "$anyway")))
        }) {
        if (w.reinstallMessage.isNotBlank()) {
            NoteLine(w.reinstallMessage, if (w.reinstallPhase == Phase.FAILED) Lp.red else Lp.cyan)
        }
        // The name field and key rows are hidden while the reinstall runs and after it is done.
        if (!done && !running) {
            EraseConfirm(c, typed) { typed = it }
            // The extra tick appears only for a server that looks in use.
            if (w.inUse()) AgreeBox(anyway, AnnotatedString("Erase it anyway."), onChange = { anyway = it })
        }
        ErrorLine(actor)
    }
}
