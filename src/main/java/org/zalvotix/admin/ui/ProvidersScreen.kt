package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.ui.platform.ClipboardManager
import org.zalvotix.admin.app.ProviderHub
import org.zalvotix.admin.hetzner.HetznerTokenFlow

import org.zalvotix.admin.app.ConnState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.app.HostedBy
import org.zalvotix.admin.app.Hosting
import org.zalvotix.admin.app.ProviderState
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.ProviderJob
import org.zalvotix.admin.provider.ProviderLevel

/** The words and colour for a company's connection state. */
fun stateLook(s: ProviderState): Pair<String, Color> = when (s.conn) {
    ConnState.OK -> "Connected" to Lp.green
    ConnState.UNVERIFIED -> "Saved" to Lp.green
    ConnState.FAILED -> "Needs attention" to Lp.red
    ConnState.CHECKING -> "Checking" to Lp.cyan
    ConnState.LOCKED -> "LibreVault locked" to Lp.amber
    ConnState.UNREACHABLE -> "Can't reach" to Lp.amber
    ConnState.BUILTIN -> "Built in" to Lp.cyan
    ConnState.OFF -> "Not connected" to Lp.faint
}

/** One company flat in a box: a logo, a name, its tags, an arrow.  Name and tags stack,
 *  the name kept to one line. */
@Composable
private fun CompanyRow(logoKey: String, name: String, tags: List<Pair<String, Color>>, onClick: () -> Unit) {
    EntryBox(modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button) { onClick() }) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProviderLogo(logoKey, 40.dp, name)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(name, maxLines = 1, style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
                if (tags.isNotEmpty()) {
                    Spacer(Modifier.height(4.dp))
                    ChipRow { companyTagChips(tags) }
                }
            }
            Spacer(Modifier.width(8.dp))
            Icon(LpIcons.ArrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
        }
    }
}

// ---- Companies: linked, found on the servers, and all of them; or the add list ----

@Composable fun ProvidersScreen(c: Controller) {
    // stale cached answers about the companies are refreshed when the page opens
    LaunchedEffect(Unit) { c.providers.refreshStale() }
    // Read only so that saving or removing a key recomposes this page.
    c.secretsRev
    // while adding, the header reads "Add a company" and back leaves add mode
    val adding = CompaniesNav.adding
    Column(Modifier.fillMaxSize()) {
        Page {
            // While adding, back leaves add mode and stays on this screen.
            Header(if (adding) "Add a company" else "Companies", onBack = { if (adding) CompaniesNav.adding = false else c.goBack() }, icon = if (adding) LpIcons.Plus else LpIcons.Cloud, actions = headerActions(adding))
            Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(16.dp, 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                if (c.companyKeys.holding) HeldLoginsLine(c) else LibreVaultLine(c, "company logins")
                if (!adding) { LinkedCompanies(c); FoundCompanies(c); AllCompanies(c) }
                else AddCompanyList(c)
            }
        }
    }
}

@Composable private fun LinkedCompanies(c: Controller) {
    val hub = c.providers
    val ids = hub.connectedIds.toList()
    // keyed on the number of domains, so adding or deleting one recounts the rows
    val size = c.settings.domains.size
    val rows = remember(size, ids) { c.domains.rows() }   // one walk: counting below is lookups
        // With nothing linked and no saved accounts, the card is not drawn at all.
        if (ids.isEmpty() && c.accounts.isEmpty()) return
        LpCard {
            CardTitle(LpIcons.Link, "Linked")
            VSpace(6)
            if (ids.isEmpty() && c.accounts.isEmpty()) {
                EntryBox { Text("None connected", color = Lp.muted, style = MaterialTheme.typography.bodySmall) }
            }
            // the saved accounts first
            for (a in c.accounts) {
                CompanyRow("ovh", a.name + " · " + a.endpoint.uppercase(), emptyList()) {
                    c.screen = Screen.Account(a)
                }
            }
            for (id in ids) {
                val base = ProviderCatalogue.baseId(id)
                // A lowercased company name is compared with a base id, so a server counts only
                // when the two match exactly.
                val servers = c.servers.count { c.safety.companyOf(it).lowercase() == base }
                // Rows with no editHost never count.
                val doms = rows.count { it.editHost?.let(ProviderCatalogue::baseId) == base }
                // Only red, amber and faint states become a tag: "Needs attention", "LibreVault
                // locked", "Can't reach" and "Not connected".
                val sc = stateLook(hub.state(id))
                val state = sc.first
                val color = sc.second
                val who = hub.displayName(id)
                val tags = listOf(
                    // what this company is attached to
                    if (servers > 0) "${"$servers server" + (if (servers == 1) "" else "s")}" to Lp.cyan else null,
                    if (doms > 0) "${"$doms domain" + (if (doms == 1) "" else "s")}" to Lp.cyan else null,
                    // a calm state needs no flag; only something that needs looking at earns a tag
                    if (color != Lp.green && color != Lp.cyan) state to color else null,
                ).filterNotNull()
                CompanyRow(base, who, tags) {
                    hub.open(id)
                }
            }
        }
}

/** The companies found hosting your servers or holding your domains, leaving out the linked ones. */
fun foundCompanies(c: Controller): List<FoundRow> {
    val linked = c.providers.connectedIds.map { ProviderCatalogue.baseId(it) }.toSet()
    val seen = LinkedHashMap<String, FoundRow>()
    fun add(id: String?, name: String, note: String) {
        // With no id the name is the key and the catalogue lookup below finds nothing, so such a
        // row is always by hand.
        val key = (id ?: name).lowercase()
        // The first note for a key wins. Servers are walked before domains, so a company that
        // hosts a server and also holds a domain reads "Hosts …". Keys are lowercased, so ids or
        // names that differ only in case merge into one row.
        if (key in linked || key in seen) return
        val info = id?.let { i -> ProviderCatalogue.all.firstOrNull { it.id == i } }
        // by hand: not in the catalogue, a window-only company, or one that runs no servers,
        // domains or DNS - shown, but not opened from here
        val byHand = info == null || info.level == ProviderLevel.WINDOW ||
            (!info.builtFor(ProviderJob.SERVERS) && !info.builtFor(ProviderJob.DOMAINS) && !info.builtFor(ProviderJob.DNS))
        seen[key] = FoundRow(id, name, note, byHand)
    }
    for (s in c.servers) {
        val m = s.paired
        if (m != null && m.isMember) continue
        val hb = c.hostedBy(s)
        // A null hostedBy also fails this test, so hb is non-null past here; only companies found
        // by lookup are listed.
        if (hb?.how != HostedBy.How.LOOKUP) continue
        hb.company?.let { add(it.id, it.name, "Hosts ${s.name}") }
    }
    // Domains with no known owner add nothing.
    for ((domain, owner) in c.companies.domain) {
        owner?.let { add(it.id, it.name, "Your domain company · $domain") }
    }
    return seen.values.toList()
}

@Composable private fun FoundCompanies(c: Controller) {
    // look up who hosts each server not linked to a company, and each domain's company
    val sizes = c.servers.size
    val doms = c.settings.domains.size
    // Keyed on the counts alone, the lookups rerun when a server or domain is added or removed. An
    // edit that keeps both counts does not rerun them.
    LaunchedEffect(sizes, doms) {
        for (d in c.servers) {
            // Servers already linked to a company need no lookup.
            if (Hosting.linkedOf(d) != null) continue
            // A server with no known IP is not looked up.
            c.dnsWanted.ipOf(d)?.let { c.netOwners.ensure(c, it, d.name) }
        }
        for (d in c.settings.domains) c.companies.loadDomain(d.name)
    }
    val found = foundCompanies(c)
    if (found.isEmpty()) return
    LpCard {
        CardTitle(LpIcons.Search, "Found on your servers", "${found.size} found · no login needed to find them")
        VSpace(6)
        for (f in found) {
            val id = f.id
            // A row with a null id is always by hand and so never clickable, so go only runs with
            // an id.
            val go = { id?.let { i -> c.providers.open(i) } }
            EntryBox(
                modifier = Modifier.clip(RoundedCornerShape(14.dp))
                    .then(if (f.byHand) Modifier else Modifier.clickable(role = Role.Button) { go() })
            ) {
                CompanyMark(id, f.name) { CompanyChip(f.line) }
            }
        }
    }
}

// ---- All companies: the catalogue, linked ones pinned first ----

@Composable private fun AllCompanies(c: Controller) {
    var q by remember { mutableStateOf("") }
    var details by remember { mutableStateOf<String?>(null) }   // the company whose sheet is open
    val linked = c.providers.connectedIds.map { ProviderCatalogue.baseId(it) }.toSet()
    // any-vps is left out of the full list. The search is trimmed and ignores case, and a blank
    // search shows everything. false sorts before true, so linked companies come first, each group
    // by lowercased name.
    val cs = ProviderCatalogue.all.filter { it.id != "any-vps" && (q.isBlank() || it.name.contains(q.trim(), true)) }
        .distinctBy { it.id }
        .sortedWith(compareBy({ it.id !in linked }, { it.name.lowercase() }))
    LpCard {
        CardTitle(LpIcons.Cloud, "All companies", "${cs.size} to choose from")
        VSpace(6)
        // the rows below narrow as you type
        LpField("", q, { q = it }, placeholder = "Search companies")
        VSpace(6)
        for (info in cs) {
            CompanyRow(info.id, info.name, companyTags(c, info, jobOf(info))) { details = info.id }
        }
    }
    details?.let { id ->
        val info = cs.firstOrNull { it.id == id } ?: return@let
        val job = jobOf(info)
        val word = connectWord(c, info)
        CompanySheet(c, info, job, { details = null }, word to { c.providers.open(info.id) })
    }
}

/** The tags under a company's name: linked, how ready it is, its catalogue pills, and what
 *  it is recommended for. */
fun companyTags(c: Controller, info: ProviderInfo, job: ProviderJob): List<Pair<String, Color>> {
    val linked = c.providers.connectedIds.map { ProviderCatalogue.baseId(it) }
    // any-vps gets no status. "Tested" needs both built for the job and ready. "Coming soon" shows
    // when the company is not built for the job, unless it is a preview that isn't ready, which
    // gets no status at all.
    val status = listOf(
        if (info.id in linked) "Linked" to Lp.cyan else null,
        (if (info.id == "any-vps") null
         else if (!info.builtFor(job) && (!info.preview || info.ready)) "Coming soon" to Lp.faint
         else if (info.ready) "Tested" to Lp.green else null),
    ).filterNotNull()
    // a free credit reads with its currency
    val metadata = ProviderTags.pills(info).map { (word, color) ->
        (if (word == "Free credit") "€ $word" else word) to color
    }
    // && binds tighter than ||. "Recommended" shows for servers when serversRecommended holds, or
    // for DNS when the company has free DNS and is built for DNS.
    val promoted = listOfNotNull(
        if (info.mostPrivate) "Most private" to Lp.violet else null,
        if (job == ProviderJob.SERVERS && info.serversRecommended ||
            job == ProviderJob.DNS && info.freeDns && info.builtFor(job)) "Recommended" to Lp.green else null,
    )
    return status + metadata + promoted
}

/** The job a company is listed under: servers first, then domains, else DNS. */
private fun jobOf(info: ProviderInfo): ProviderJob =
    if (info.builtFor(ProviderJob.SERVERS)) ProviderJob.SERVERS
    else if (info.builtFor(ProviderJob.DOMAINS)) ProviderJob.DOMAINS
    else ProviderJob.DNS

/** The action word on a company's sheet: "Manage" once linked, else "Link <company>". */
private fun connectWord(c: Controller, info: ProviderInfo): String {
    // The sheet's id is compared with base ids, so any login of a company, including a `#` one,
    // makes it "Manage".
    val linked = c.providers.connectedIds.map { ProviderCatalogue.baseId(it) }
    if (info.id in linked) return "Manage"
    return "Link " + info.name
}

/** Add a company: the companies for one job (servers / domains / DNS), picked above the list.
 *  Tapping a company opens its sheet; "any-vps" goes straight to adding a server. */
@Composable private fun AddCompanyList(c: Controller) {
    var details by remember { mutableStateOf<String?>(null) }   // the company whose sheet is open
    val tab = CompaniesNav.tab
    val options = listOf(
        PickOption(ProviderJob.SERVERS, "Servers", LpIcons.Server, "Rent a server"),
        PickOption(ProviderJob.DOMAINS, "Domains", LpIcons.Compass, "Buy and renew web addresses"),
        PickOption(ProviderJob.DNS, "DNS", LpIcons.Globe, "Where a web address points"),
    )
    DropRow(LpIcons.Cloud, "For:", "Companies for", options, tab, { CompaniesNav.tab = it })
    LpCard {
        for (info in ProviderCatalogue.forJob(tab)) {
            CompanyRow(info.id, info.name, companyTags(c, info, tab)) {
                if (info.id == "any-vps") c.screen = Screen.Edit(null) else details = info.id
            }
        }
    }
    details?.let { id ->
        val info = ProviderCatalogue.forJob(tab).firstOrNull { it.id == id } ?: return@let
        CompanySheet(c, info, tab, { details = null }, connectWord(c, info) to { c.providers.open(info.id) })
    }
}

/** One company as a topic card: its mark, its state, and the actions that fit its job. */
@Composable fun ProviderCard(c: Controller, info: ProviderInfo, job: ProviderJob) {
    val state = c.providers.state(info.id)
    val sc = stateLook(state)
    val label = sc.first
    val color = sc.second
    val art = TopicArt
    // one company, one drawn mark: the company's own art by id, else the per-job stock
    val icon = art.forProvider(info.id, when (job) {
        ProviderJob.SERVERS -> art.server
        ProviderJob.DNS -> art.globe
        ProviderJob.DOMAINS -> art.doc
        ProviderJob.STORAGE -> art.backup
        ProviderJob.VPN -> art.network
    })!!
    // the country (unless a flag shows it) and what kind of company it is
    val kind = (if (Flags.has(info.country)) "" else info.country + " · ") +
        if (job == ProviderJob.SERVERS && info.id != "any-vps") automationPill(info.serversAutomation).first else info.level.words
    TopicBlock(
        title = info.name, subtitle = kind, icon = jobIcon(job), art = icon,
        signal = if (info.builtFor(job)) label else "Coming soon",
        signalColor = if (info.builtFor(job)) color else Lp.muted,
        info = ProviderTags.info(info),
        badge = {
            if (info.id == "any-vps") IconBadge(jobIcon(job), Lp.cyan, 34.dp)
            else ProviderLogo(info.id, 34.dp, info.name)
        },
        content = {
            InsetPanel { JobFacts(info, job) }
            if (state.conn != ConnState.OFF && state.message.isNotBlank() && state.conn != ConnState.BUILTIN) {
                VSpace(8)
                Text(state.message, color = color, style = MaterialTheme.typography.bodySmall)
            }
            // further logins of the same company carry a `#` suffix
            val extras = c.providers.accountsOf(info.id).filter { it.contains('#') }
            if (extras.isNotEmpty()) {
                VSpace(10)
                Text("Further accounts", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                for (extra in extras) {
                    EntryBox { ProviderCardEntry(c, extra) }
                }
            }
            VSpace(12)
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (info.id == "any-vps") {
                    PillButton("Add a server", LpIcons.Plus, { c.screen = Screen.Edit(null) }, Modifier.weight(1f), style = PillStyle.FILLED)
                    PillButton("Import from SSH config", LpIcons.Terminal, { c.screen = Screen.ImportSsh }, Modifier.weight(1f), style = PillStyle.OUTLINED)
                } else if (info.builtFor(job)) {
                    // FAILED is not linked here: it gets a filled "Fix the key" button and neither
                    // of the extra buttons below.
                    val linked = state.conn == ConnState.OK || state.conn == ConnState.UNVERIFIED
                    val word = if (state.conn == ConnState.FAILED) "Fix the key" else if (linked) "Manage" else "Connect"
                    PillButton(word, LpIcons.Link, { c.providers.open(info.id) }, Modifier.weight(1f),
                        style = if (linked) PillStyle.OUTLINED else PillStyle.FILLED)
                    // ovh is left out and gets its own buttons below. Those are gated on
                    // c.ovh.connected, not on the state.
                    if (linked && info.id != "ovh" && info.fields.isNotEmpty()) {
                        PillButton("Add another account", LpIcons.Plus, { c.providers.addAccount(info.id) }, Modifier.weight(1f), style = PillStyle.TONAL)
                    }
                    // "New server" needs full automation plus a device that can run SSH and an SSH
                    // side that can drive it.
                    if (linked && info.id != "ovh" && job == ProviderJob.SERVERS && info.serversAutomation == "full" &&
                        c.p.device.canRunSsh && c.ssh.canDrive) {
                        PillButton("New server", LpIcons.Plus, { c.installer.open() }, Modifier.weight(1f), style = PillStyle.TONAL)
                    }
                    if (info.id == "ovh" && c.ovh.connected) {
                        PillButton("Import servers", LpIcons.Download, { c.ovh.loadRemote(); c.screen = Screen.ImportOvh }, Modifier.weight(1f), style = PillStyle.TONAL)
                        PillButton("New server", LpIcons.Plus, { c.installer.open() }, Modifier.weight(1f), style = PillStyle.TONAL)
                    }
                }
            }
        },
        badges = listOfNotNull(if (info.mostPrivate) privatePill() else null) + ProviderTags.pills(info), tag = info.country,
    )
}

private fun jobIcon(j: ProviderJob): ImageVector = when (j) {
    ProviderJob.SERVERS -> LpIcons.Server
    ProviderJob.DNS -> LpIcons.Globe
    ProviderJob.DOMAINS -> LpIcons.Compass
    ProviderJob.STORAGE -> LpIcons.Drive
    ProviderJob.VPN -> LpIcons.Shield
}

/** The page for connecting one company, by its id. */
@Composable fun ProviderConnectScreen(c: Controller, id: String) {
    val info = ProviderCatalogue.byId(id)
    if (info == null) { c.screen = Screen.Providers; return }   // an id that matches nothing: back to the list
    // a Hetzner sign-in under way takes the whole page
    val providers = c.providers
    val k = c.hetznerKey
    // An active sign-in flow is checked before anything else is read, so it replaces the whole
    // connect page until k.close() ends it.
    if (ProviderCatalogue.baseId(id) == "hetzner-cloud" && k.flow != null) { HetznerSignInPage(c); return }
    c.secretsRev  // read it, so saving or disconnecting a key re-reads the label + state below
    val state = providers.state(id)
    val clipboard = LocalClipboardManager.current
    var editing by remember { mutableStateOf(false) }
    var confirmDisconnect by remember { mutableStateOf(false) }
    // This also counts FAILED and UNREACHABLE, so a stored key that fails its check still gets the
    // managing page. ProviderCard's linked counts only OK and UNVERIFIED.
    val connected = state.conn == ConnState.OK || state.conn == ConnState.UNVERIFIED || state.conn == ConnState.FAILED || state.conn == ConnState.UNREACHABLE
    val ready = c.companyKeys.ready
    // the guided link page: when nothing is connected, while editing, or once a check passed
    val linkable = ProviderGuideRules.eligible(info)
    val entersEditing = linkable && (!connected || editing || providers.phase == DraftPhase.OK)
    // one-tap connect, only for the primary Hetzner login: extra logins carry a `#` suffix
    val oneTapHetzner = ProviderCatalogue.baseId(id) == "hetzner-cloud" && !id.contains('#') && k.canSignIn
        // a paste already under way keeps the key field
        && !k.pasting && (!connected || editing || providers.phase == DraftPhase.OK)

    // One-tap Hetzner wins over the guided link page even when entersEditing holds; it is drawn
    // inside connectPageBody.
    if (entersEditing && !oneTapHetzner) {
        // The phase goes back to EDITING before leaving. A lingering OK would make entersEditing
        // true, and the next connected company opened would land straight in the link page.
        ProviderLinkPage(c, info, id) { editing = false; providers.phase = DraftPhase.EDITING; if (c.installer.active) c.screen = Screen.Doors else c.goBack() }
        return
    }

    Column(Modifier.fillMaxSize()) {
        Page {
            connectPageBody(providers, id, info, c, entersEditing, ready, connected,
                state, oneTapHetzner, editing, { editing = it }, { confirmDisconnect = true }, clipboard)
        }
    }
    // The dialog is drawn after the page, so it sits on top of it.
    if (confirmDisconnect) {
        val name = providers.displayName(id)
        ConfirmDialog(
            title = "Disconnect $name?",
            body = "The key is removed from LibreVault. Delete it on ${info.name}'s website too if you want it to stop working everywhere. You can connect again any time.",
            confirm = "Disconnect",
            onConfirm = { confirmDisconnect = false; providers.disconnect(id); editing = false },
            onDismiss = { confirmDisconnect = false },
        )
    }
}

/** Hetzner's console sign-in as the whole page: the console session, and pasting the token
 *  when the sign-in can't go on by itself. */
@Composable private fun HetznerSignInPage(c: Controller) {
    val k = c.hetznerKey
    // With no flow there is nothing to show; the caller only comes here once a flow is set.
    val flow = k.flow ?: return
    Column(Modifier.fillMaxSize()) {
        Page {
            Header("Hetzner", "Sign in. ${Brand.name} makes the token.", { k.close() })
            Column(Modifier.padding(16.dp, 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                if (flow.manual) {
                    // the sign-in can't go on by itself: offer pasting the token
                    NoteLine(flow.status, Lp.amber, LpIcons.Warn)
                    EntryBox { flowFieldContent(flow) }
                    PillButton("Paste the token instead", LpIcons.Key, { k.pasteInstead() }, Modifier.fillMaxWidth(), style = PillStyle.PRIMARY)
                } else {
                    NoteLine(flow.status, Lp.cyan, LpIcons.Clock)
                }
            }
            // the console session takes the rest of the page
            Box(Modifier.weight(1f).fillMaxWidth().padding(top = 6.dp)) {
                // Before a session exists, the box stays empty.
                k.session?.Content(Modifier.fillMaxSize(), c.settings.uiScale)
            }
        }
    }
}

/** Hetzner's one-tap connect: sign in, and the token is made and kept in LibreVault. */
@Composable private fun HetznerOneTap(c: Controller, info: ProviderInfo, editing: Boolean, onOpened: () -> Unit) {
    val h = c.providers
    val k = c.hetznerKey

    PageHero(icon = null, title = "Sign in to ${info.name}", blurb = "${Brand.name} makes its own token and hands it to LibreVault.", art = { CompanyArt(info.id, info.name) })

    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        val connected = h.phase == DraftPhase.OK
        val steps = listOf("Sign in and tap your project", "${Brand.name} makes the token", "Kept in LibreVault and checked")
        for ((i, step) in steps.withIndex()) {
            EntryBox {
                Row(Modifier.fillMaxWidth().heightIn(min = 32.dp), verticalAlignment = Alignment.CenterVertically) {
                    // the first step is lit from the start, the others once connected
                    Text("${i + 1}", Modifier.width(20.dp), color = if (!connected && i != 0) Lp.faint else Lp.green,
                        fontSize = 14.sp, fontWeight = FontWeight.Bold)
                    Spacer(Modifier.width(8.dp))
                    Text(step, Modifier.weight(1f), color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
                    // Every step gets a check mark, but only once the phase is OK.
                    if (connected) Icon(LpIcons.Check, null, Modifier.size(16.dp), tint = Lp.green)
                }
            }
        }
    }

    when (h.phase) {
        DraftPhase.CHECKING -> NoteLine("Asking ${info.name} one read-only question…", Lp.cyan, LpIcons.Clock)
        DraftPhase.OK -> NoteLine("${h.message}. Saved in LibreVault.", Lp.green, LpIcons.CheckCircle)
        // A blank failure message leaves no note.
        DraftPhase.FAILED -> { val m = h.message; if (m.isNotBlank()) NoteLine(m, Lp.red, LpIcons.Warn) }
        DraftPhase.EDITING -> Unit
    }

    if (h.phase == DraftPhase.OK) {
        PillButton("Done", LpIcons.Check, onOpened, Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
    } else {
        // The button works only while editing and while no check is running. When start returns
        // false, the user is told to paste the token instead.
        PillButton(
            "Sign in to ${info.name}", LpIcons.SignIn,
            { if (!k.start()) c.say("Couldn't open ${info.name} here. Paste the token instead.", error = true) },
            Modifier.fillMaxWidth(), enabled = editing && h.phase != DraftPhase.CHECKING, style = PillStyle.PRIMARY,
        )
    }
    // Setting pasting turns oneTapHetzner off on the connect page, so the next composition shows
    // the key field in place of this one-tap view.
    LinkRow(LpIcons.Key, "Paste the token instead", onClick = { k.pasting = true })
    NoteLine("Your ${info.name} password goes only to ${info.name}.", Lp.cyan, LpIcons.Lock)
}

/** A company row's tags, as small chips. */
@Composable
private fun companyTagChips(tags: List<Pair<String, Color>>) {
    tags.forEach { (word, tint) -> Tag(word, tint) }
}

/** A company found on the servers: its mark and name, then [tag]. */
@Composable
private fun CompanyMark(id: String?, name: String, tag: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ProviderLogo(id, 40.dp, name)
        Spacer(Modifier.width(12.dp))
        Text(name, Modifier.weight(1f), maxLines = 1,
            style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold))
        Spacer(Modifier.width(8.dp))
        tag()
    }
}

/** How a found company was found, as a chip. */
@Composable
private fun CompanyChip(note: String) {
    if (note.isNotBlank()) Tag(note, Lp.muted)
}

/** What the app does with [info] for [job]: its words and what runs by itself. */
@Composable
private fun JobFacts(info: ProviderInfo, job: ProviderJob) {
    info.canNow[job]?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = Lp.ink) }
    ChipRow { CompanyFacts.automatic(info, job).forEach { (text, tint) -> Tag(text, tint) } }
}

/** Making the Hetzner token by hand, step by step, when the sign-in can't go on by itself. */
@Composable
private fun flowFieldContent(flow: HetznerTokenFlow) {
    flow.manualSteps.forEachIndexed { i, step ->
        Text("${i + 1}. $step", color = Lp.ink, style = MaterialTheme.typography.bodySmall)
    }
}

/** The company's own mark, large, at the head of its sign-in. */
@Composable
private fun CompanyArt(id: String, name: String) {
    ProviderLogo(id, 56.dp, name)
}

/**
 * The connect page of one company: the one-tap Hetzner sign-in, the connected key with its
 * actions, or the fields for a key.
 */
@Composable
private fun ColumnScope.connectPageBody(
    providers: ProviderHub, id: String, info: ProviderInfo, c: Controller, entersEditing: Boolean,
    ready: Boolean, connected: Boolean, state: ProviderState, oneTapHetzner: Boolean, editing: Boolean,
    setEditing: (Boolean) -> Unit, onDisconnect: () -> Unit, clipboard: ClipboardManager,
) {
    Header(providers.displayName(id), info.tagline ?: info.level.words, { c.goBack() },
        actions = { ProviderConnectHeaderItem(info, id) })
    // "Use a new key" on the connected card turns the page to the steps and the paste box.
    val replacing = remember(id) { mutableStateOf(false) }
    Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(16.dp, 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        if (!ready) LibreVaultLine(c, "company logins")
        when {
            oneTapHetzner -> HetznerOneTap(c, info, editing || !connected) { setEditing(false); c.goBack() }
            connected && !editing && !replacing.value -> {
                val (word, tint) = stateLook(state)
                LpCard { ProviderConnectCardBody(state, info, word, tint, id, c, providers, replacing) }
                PillButton("Disconnect", LpIcons.Trash, onDisconnect, Modifier.fillMaxWidth(), style = PillStyle.DANGER)
            }
            else -> {
                LpCard { providerStepsContent(info, c, clipboard) }
                LpCard { providerPasteContent(id, providers, c, info, replacing) }
            }
        }
    }
}

/** The header's action: "Add" opens the add list; none while adding. */
private fun headerActions(adding: Boolean): (@Composable RowScope.() -> Unit)? =
    if (adding) null else ({
        PillButton("Add", LpIcons.Plus, { CompaniesNav.adding = true }, Modifier, PillStyle.TONAL, compact = true)
    })
