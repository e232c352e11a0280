/*
 * Compose screens for linking an OVH account, importing its servers and acting on one OVH server,
 * all reading and driving the controller's `ovh` hub. ConnectOvhScreen picks a three-step guide
 * (region, sign-in, codes) or a status layout from the hub's state. It sends the codes on its own
 * once all three pass the OvhCodes checks, and hands the whole screen to OvhSignInPage while an
 * in-app sign-in flow exists. ImportOvhScreen lists the hub's remote servers as RemoteRow items,
 * gathers picked ids in a set and imports them in one call. OvhCard shows paid-until and power
 * actions for a server already in the app, and ConnectGuide and PickList render the guide's steps
 * and choices.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.GuideModel
import org.zalvotix.admin.app.GuideServers
import org.zalvotix.admin.app.HostHub
import org.zalvotix.admin.app.OvhCodes
import org.zalvotix.admin.app.OvhState
import org.zalvotix.admin.app.QuickKind
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Ovh
import org.zalvotix.admin.ovh.OvhRights
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.RemoteServer
import androidx.compose.foundation.layout.ColumnScope

/**
 * Lays out one numbered instruction. The number sits in a fixed 22 dp column so the titles of
 * stacked steps line up, and the title, hint and caller's action stack in the remaining width. A
 * null hint emits no hint line at all, not an empty one.
 */
@Composable
fun NumberedStep(n: String, title: String, hint: String?, action: @Composable () -> Unit) {
    Row(verticalAlignment = Alignment.Top) {
        Text(n, Modifier.width(22.dp), color = Lp.cyan, fontSize = 15.sp)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (hint != null) Text(hint, style = MaterialTheme.typography.bodySmall)
            VSpace(6)
            action()
        }
    }
}

/**
 * Label over value, with a Copy chip only when onCopy is given, so a null onCopy gives a read-only
 * row. The text column takes the leftover weight, so a long value wraps instead of pushing the
 * chip off the row.
 */
@Composable
fun CopyRow(label: String, value: String, onCopy: (() -> Unit)? = null) {
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodySmall)
            Text(value, style = MaterialTheme.typography.bodyMedium.copy(color = Lp.ink))
        }
        if (onCopy != null) { Spacer(Modifier.width(8.dp)); ActionChip("Copy", LpIcons.copy, onCopy) }
    }
}

/**
 * Connect screen: the guide layout while OVH is being set up or re-linked, otherwise status cards
 * for the current OvhState. It is replaced by OvhSignInPage whenever the hub holds a sign-in flow.
 */
@Composable
fun ConnectOvhScreen(
    c: Controller,
    /** When given, the guide opens on that step. */
    startingAt: Int? = null,
    prefillAk: String = "",
    prefillSecret: String = "",
) {
    val ovh = c.ovh
    // Keyed on Unit, so the hub refreshes once when the screen enters and not on every
    // recomposition.
    LaunchedEffect(Unit) { ovh.refresh() }
    val clip = LocalClipboardManager.current

    val state = ovh.state
    // The application key and secret start from the prefills. All three codes are cleared only
    // after a successful connect.
    var ak by remember { mutableStateOf(prefillAk) }
    var secret by remember { mutableStateOf(prefillSecret) }
    var ck by remember { mutableStateOf("") }
    var typing by remember { mutableStateOf(false) }
    // Read only at first composition: the saved account's endpoint, or "eu" when there is no
    // account. A later change to the account does not overwrite the user's pick.
    var endpoint by remember { mutableStateOf(ovh.account?.endpoint ?: "eu") }
    var confirmDisconnect by remember { mutableStateOf(false) }
    var pasteMode by remember { mutableStateOf(false) }
    // The starting step is chosen in order: an explicit startingAt wins, then re-linking opens
    // sign-in (1), then READY or WAITING opens the code step (2), else region (0). Example:
    // startingAt null, not relinking, state WAITING gives index 2. It is remembered, so this runs
    // once.
    val guide = remember {
        GuideModel(
            3,
            when {
                startingAt != null -> startingAt
                ovh.relinking -> 1
                ovh.state == OvhState.READY || ovh.state == OvhState.WAITING -> 2
                else -> 0
            },
        )
    }
    // Leaving the screen closes any in-app sign-in, so the session does not outlive the page that
    // shows it.
    DisposableEffect(Unit) { onDispose { ovh.closeSignIn() } }

    // Connects as soon as all three codes look right; the same codes are not offered twice.
    val epoch = if (c.companyKeys.ready) 1 else 0
    // The last cleaned code set (plus epoch) that was sent to OVH; null until the first attempt.
    var offered by remember { mutableStateOf<List<String>?>(null) }
    LaunchedEffect(ak, secret, ck, epoch) {
        // Comparing cleaned values plus epoch means an edit that clean() maps to the same codes
        // sends nothing new. When company keys turn ready, epoch goes from 0 to 1, so the same
        // codes get one more attempt.
        val tried = listOf(ak, secret, ck).map(OvhCodes::clean) + epoch.toString()
        // A set is sent only when both app codes and the consumer key pass their checks and the
        // set differs from the last one offered. offered is set before the suspending call, so the
        // same set is not sent twice.
        if (OvhCodes.bothOk(ak, secret) && OvhCodes.consumerOk(ck) && offered != tried) {
            offered = tried
            // On failure the fields stay filled, so the user can correct just the wrong one.
            if (ovh.connectWithCodes(ak, secret, ck, endpoint)) { ak = ""; secret = ""; ck = "" }
        }
    }

    // Keeps the guide in step with the hub. Signed in and connected finishes it, WAITING returns
    // to the code step, and CONNECTED moves past the code step. The checks run in this order on
    // each change of state or signedIn.
    LaunchedEffect(state, ovh.signedIn) {
        if (ovh.signedIn && state == OvhState.CONNECTED) guide.finish()
        if (state == OvhState.WAITING) guide.resumeAt(2)
        if (state == OvhState.CONNECTED) guide.advanceFrom(2)
    }

    // The guide layout shows while OVH is still being set up, or while a permission is re-linked.
    val inGuide = state == OvhState.NEED_APP || state == OvhState.READY ||
        state == OvhState.WAITING || state == OvhState.CONNECTED && guide.finished || ovh.relinking

    // The return skips the rest of this composition; the effects registered above still stay
    // active while the sign-in page shows.
    if (ovh.signIn != null) { OvhSignInPage(c); return }

    Column(Modifier.fillMaxSize()) {
        Page {
            // The Setup tag marks the guide layout; the back arrow leaves through the controller.
            Header("Connect OVH", "Restart, power, price and order from ${Brand.name}", { c.goBack() }) {
                if (inGuide) Tag("Setup", Lp.cyan)
            }
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll())
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Outside the guide the hub's message is an amber line. Inside the guide the same
                // message is passed to each step as its note instead.
                if (ovh.message.isNotBlank() && !inGuide) NoteLine(ovh.message, Lp.amber, LpIcons.warn)
                if (state == OvhState.CONNECTED && !inGuide) HeldLoginsLine(c)
                // Any relinkingFor value other than "dedicated" is worded as the permission to
                // change a server's size.
                if (ovh.relinking) NoteLine(
                    "To " + (if (ovh.relinkingFor == "dedicated") "see your dedicated servers" else "change a server's size") +
                        ", OVH has to give ${Brand.name} one more permission. Sign in on OVH's page once more and approve it." +
                        " Your servers and settings stay as they are.",
                    Lp.cyan, LpIcons.link,
                )

                if (inGuide) {
                    // Only regions whose value is in Ovh.endpoints are offered, so one the hub
                    // does not know is dropped from the pick list.
                    val regions = listOf(
                        PickOption("eu", "Europe", LpIcons.globe, "ovh.com/eu: most UK and EU accounts"),
                        PickOption("ca", "Canada", LpIcons.globe, "ca.ovh.com"),
                        PickOption("us", "United States", LpIcons.globe, "us.ovhcloud.com"),
                    ).filter { it.value in Ovh.endpoints }
                    // Falls back to the raw endpoint code when it is not among the offered
                    // regions.
                    val regionLabel = regions.firstOrNull { it.value == endpoint }?.label ?: endpoint
                    // Blank becomes null, so the steps show no empty warning.
                    val note = ovh.message.ifBlank { null }
                    // In-app sign-in is offered when the hub allows it and the user has not
                    // switched to entering codes.
                    val signInHere = ovh.canSignIn && !pasteMode
                    // True once a sign-in here has gone through and is either still working or has
                    // connected. It swaps the button for a progress line and hides the step's
                    // note.
                    val signingIn = ovh.signedIn && signInHere && (ovh.busy || state == OvhState.CONNECTED)
                    // List order is the guide's step index: 0 region, 1 sign-in, 2 codes.
                    val steps = listOf(
                        GuideStepSpec(
                            "Account region", "Where is your OVH account?", regionLabel,
                            onNext = { ovh.setRegion(endpoint); ovh.message = ""; guide.next() },
                            note = note,
                        ) {
                            PickList(regions, endpoint) { endpoint = it }
                        },
                        GuideStepSpec(
                            "Sign in at OVH", "Sign in to OVH",
                            if (signInHere) "${Brand.name} fills in the rest" else "Sign in, then press Create keys",
                            if (signInHere) null else "I have the codes",
                            note = if (signingIn) null else note,
                            hideNext = signInHere,
                        ) {
                            // The first matching branch wins: progress after a sign-in, then the
                            // sign-in button, then the manual route.
                            when {
                                signingIn -> NoteLine(
                                    if (state == OvhState.CONNECTED) "Signed in. The keys are made." else "Making the keys\u2026",
                                    Lp.cyan, LpIcons.clock,
                                )
                                signInHere -> {
                                    PillButton("Sign in at OVH", LpIcons.link, { ovh.startSignIn(endpoint) },
                                        Modifier.fillMaxWidth(), PillStyle.FILLED)
                                    ActionChip("I have the codes", LpIcons.copy) { pasteMode = true }
                                }
                                else -> {
                                    // Manual route: the token page for the chosen endpoint can be
                                    // copied to the clipboard or opened outside the app.
                                    val page = Ovh.createTokenUrl(endpoint)
                                    CopyRow("OVH's page", page) { clip.setText(AnnotatedString(page)) }
                                    PillButton("Open OVH's page", LpIcons.link, { c.openUrl(page, true) },
                                        Modifier.fillMaxWidth(), PillStyle.FILLED)
                                    // The way back to in-app sign-in appears only when the hub
                                    // allows it.
                                    if (ovh.canSignIn) ActionChip("Sign in here instead", LpIcons.link) { pasteMode = false }
                                }
                            }
                        },
                        GuideStepSpec(
                            "Paste the codes", "Paste what OVH shows",
                            if (state == OvhState.CONNECTED) "Connected" else "Saved in LibreVault",
                            nextEnabled = state == OvhState.CONNECTED,
                            nextWhy = if (ovh.busy) "Asking OVH if the codes are right\u2026"
                            else "Next turns on once all three codes are pasted and OVH accepts them. Copy them from OVH, then press Paste.",
                            note = note,
                        ) {
                            // Any change to ak, secret or ck here restarts the auto-connect
                            // effect, so no separate submit button is needed.
                            if (state == OvhState.CONNECTED) {
                                NoteLine("OVH accepted the codes.", Lp.green, LpIcons.checkCircle)
                            } else if (typing) {
                                // Fields are disabled while busy, so the codes cannot change
                                // during a check.
                                OutlinedTextField(ak, { ak = it }, Modifier.fillMaxWidth(), enabled = !ovh.busy,
                                    label = { Text("Application key") }, singleLine = true)
                                OutlinedTextField(secret, { secret = it }, Modifier.fillMaxWidth(), enabled = !ovh.busy,
                                    label = { Text("Application secret") }, singleLine = true)
                                OutlinedTextField(ck, { ck = it }, Modifier.fillMaxWidth(), enabled = !ovh.busy,
                                    label = { Text("Consumer key") }, singleLine = true)
                                ActionChip("Paste instead", LpIcons.copy) { typing = false }
                            } else {
                                // An empty or non-text clipboard yields "", clearing the field
                                // instead of leaving null.
                                ActionChip("Paste application key", LpIcons.copy) { ak = clip.getText()?.text.orEmpty() }
                                ActionChip("Paste application secret", LpIcons.copy) { secret = clip.getText()?.text.orEmpty() }
                                ActionChip("Paste consumer key", LpIcons.copy) { ck = clip.getText()?.text.orEmpty() }
                                ActionChip("Type them instead", LpIcons.copy) { typing = true }
                            }
                        },
                    )
                    // The waiting line shows only while the first load runs with nothing listed;
                    // otherwise the summary of what was found.
                    val found = if (ovh.remoteBusy && ovh.remoteList.isEmpty()) "Looking for your servers\u2026"
                    else GuideServers.summary(ovh.remoteList)
                    val whyTitle = "What this gives ${Brand.name}"
                    // Each OvhRights rule is listed as its method and path, one per line, in the
                    // info popup.
                    val why = "Connecting lets this app act for you at OVH. You approve exactly what it may do on OVH's own page.\n\nThe rules the page is opened with:\n" +
                        OvhRights.rules.joinToString("\n") { it.method + "  " + it.path } +
                        "\n\nThe key is yours alone and stays in LibreVault. You can see and delete it any time in your OVH account, under API keys."
                    // The OVH guide link is added only when the catalogue has an "ovh" entry with
                    // a guideUrl. listOfNotNull drops it otherwise, and the help link is always
                    // present.
                    val guideUrl = ProviderCatalogue.byId("ovh")?.guideUrl
                    val links = listOfNotNull(
                        guideUrl?.let { url -> "OVH's own guide" to { c.openUrl(url, true) } },
                        "Need help?" to { c.openUrl("https://docs.example/using/connect-ovh/", true) },
                    )
                    // The finished panel offers Import only when servers were found.
                    ConnectGuide(
                        "ovh", "OVHcloud", "Connect OVHcloud", guide, steps, "OVHcloud connected",
                        found, whyTitle, why, links = links,
                    ) {
                        if (ovh.remoteList.isNotEmpty()) {
                            PillButton("Import servers", LpIcons.cloud, { c.go(Screen.ImportOvh) },
                                Modifier.fillMaxWidth(), PillStyle.FILLED)
                        }
                    }
                } else {
                    // Status layout. NEED_APP, READY and WAITING are drawn by the guide, so they
                    // add nothing here.
                    when (state) {
                        // A missing or locked vault shows the vault line for the OVH codes.
                        OvhState.NO_KEEPER, OvhState.KEEPER_LOCKED -> LibreVaultLine(c, "OVH codes")
                        OvhState.NEED_APP, OvhState.READY, OvhState.WAITING -> {}
                        OvhState.KEY_ELSEWHERE -> LpCard {
                            NoteLine("OVH's key is kept elsewhere.", Lp.amber, LpIcons.warn)
                        }
                        OvhState.CHECKING -> LpCard {
                            NoteLine("Checking with OVH\u2026", Lp.cyan, LpIcons.clock)
                        }
                        OvhState.UNREACHABLE -> LpCard {
                            NoteLine("OVH could not be reached.", Lp.amber, LpIcons.warn)
                            VSpace(8)
                            // Passes true to refresh, as the header refresh buttons do.
                            PillButton("Try again", LpIcons.refresh, { ovh.refresh(true) }, Modifier.fillMaxWidth(),
                                PillStyle.OUTLINED)
                        }
                        OvhState.EXPIRED -> LpCard(Modifier, true) {
                            NoteLine("OVH's key has run out. Connect again.", Lp.amber, LpIcons.warn)
                            VSpace(8)
                            // Starts a fresh sign-in at the saved endpoint, or "eu" when there is
                            // no account.
                            PillButton("Connect again", LpIcons.link, { ovh.startSignIn(ovh.account?.endpoint ?: "eu") },
                                Modifier.fillMaxWidth(), PillStyle.FILLED)
                        }
                        OvhState.CONNECTED -> {
                            LpCard(Modifier, true) {
                                NoteLine("Connected to OVH.", Lp.green, LpIcons.checkCircle)
                                Text(GuideServers.summary(ovh.remoteList), style = MaterialTheme.typography.bodySmall)
                            }
                            LpCard {
                                ovh.remoteList.forEach { rs -> OneLine(rs.name, MaterialTheme.typography.bodyMedium) }
                                VSpace(8)
                                PillButton("Import from OVH", LpIcons.cloud, { c.go(Screen.ImportOvh) },
                                    Modifier.fillMaxWidth(), PillStyle.OUTLINED)
                            }
                            // Bills are shown only when there are any, each as its toString text.
                            if (ovh.bills.isNotEmpty()) LpCard {
                                ovh.bills.forEach { bill -> OneLine(bill.toString(), MaterialTheme.typography.bodySmall) }
                            }
                            // This only raises the flag; the dialog below asks first and does the
                            // work.
                            PillButton("Disconnect", LpIcons.signOut, { confirmDisconnect = true },
                                Modifier.fillMaxWidth(), PillStyle.DANGER)
                        }
                    }
                }
            }
        }
    }
    // Drawn after the page column so it overlays it. Confirm clears the flag, then disconnects;
    // cancel only clears it.
    if (confirmDisconnect) {
        ConfirmDialog(
            "Disconnect OVH?",
            "OVH is told to delete ${Brand.name}'s key, and it is removed from LibreVault. " +
                "Your servers stay as they are. Connecting again takes one click.",
            "Disconnect",
            { confirmDisconnect = false; ovh.disconnect() },
            { confirmDisconnect = false },
        )
    }
}

/** Shown while OVH's sign-in runs inside the app. When it has to be done by hand,
 *  the flow's manual steps are listed instead of the status line. */
@Composable
private fun OvhSignInPage(controller: Controller) {
    // While a sign-in runs, shows its status or manual steps above the embedded web session that
    // fills the rest of the page.
    val ovh = controller.ovh
    // Draws nothing if the flow was closed before this composition.
    val flow = ovh.signIn ?: return
    Column(Modifier.fillMaxSize()) {
        Page {
            Header("OVHcloud", "Sign in. To paste, click a box, then Paste. ${Brand.name} does the rest.",
                { ovh.closeSignIn() }) {
                IconButtonRefresh { ovh.refresh(true) }
            }
            Column(
                Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // In manual mode the reason and the numbered steps replace the status line.
                if (flow.manual) {
                    NoteLine(flow.manualWhy, Lp.amber, LpIcons.warn)
                    Column(
                        Modifier.fillMaxWidth().insetGlass().padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // Steps are shown numbered from 1 in list order.
                        flow.manualSteps.forEachIndexed { i, step ->
                            Text("${i + 1}. $step",
                                style = MaterialTheme.typography.bodyMedium.copy(color = Lp.ink))
                        }
                    }
                } else {
                    NoteLine(flow.status, Lp.cyan, LpIcons.clock)
                }
            }
            // Passes the hub's sign-in filler to FillBarFor, between the status area and the web
            // view.
            FillBarFor(controller, ovh.signInFiller)
            // The web session takes all remaining height. Nothing is drawn when there is no
            // session, and the app's UI scale is passed on.
            Box(Modifier.weight(1f).fillMaxWidth().padding(top = 6.dp).padding(WebInset.edges)) {
                ovh.signInSession?.Content(Modifier.fillMaxSize(), controller.settings.uiScale)
            }
        }
    }
}

/**
 * Lists the servers in the OVH account for picking and imports the picked ones in one call, then
 * returns home with a short report.
 */
@Composable
fun ImportOvhScreen(c: Controller) {
    val ovh = c.ovh
    // Picked remote ids; they are kept only while this screen stays composed.
    var picked by remember { mutableStateOf(setOf<String>()) }
    Column(Modifier.fillMaxSize()) {
        Page {
            Header("Import from OVH", "Servers in your OVH account", { c.setScreen(Screen.Home) }) {
                IconButtonRefresh { ovh.refresh(true) }
            }
            Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)) {
                IntroCard(LpIcons.cloud, "These are the servers in your OVH account. Pick the ones to bring into this app.")
                // The checks run in order: connection, first load (only while the list is empty,
                // so a refresh keeps the list visible), error, empty list, then the list. An error
                // hides a non-empty list.
                when {
                    !ovh.connected -> {
                        NoteLine("Connect OVH first.", Lp.amber, LpIcons.link)
                        PillButton("Connect OVH", LpIcons.link, { c.go(Screen.ConnectOvh) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
                    }
                    ovh.remoteBusy && ovh.remoteList.isEmpty() -> LpCard { LoadingBlock() }
                    ovh.remoteError != null -> NoteLine(ovh.remoteError!!, Lp.red, LpIcons.warn)
                    ovh.remoteList.isEmpty() -> NoteLine("OVH shows no servers in this account.", Lp.amber, LpIcons.infoCircle)
                    else -> {
                        ovh.remoteList.forEach { rs ->
                            val isPicked = picked.contains(rs.id)
                            RemoteRow(c, rs, isPicked) {
                                // A tap toggles the id in or out of the set.
                                picked = if (picked.contains(rs.id)) picked - rs.id else picked + rs.id
                            }
                        }
                        VSpace(4)
                        val label = if (picked.isEmpty()) "Pick the ones to add" else "Add ${picked.size} to ${Brand.name}"
                        PillButton(label, LpIcons.plus, {
                            // importRemote returns counts of added and linked servers, and only
                            // non-zero parts are reported. Example: added 2, linked 1 gives "Added
                            // 2, linked 1."; added 0, linked 1 gives "Linked 1." through
                            // replaceFirstChar.
                            val (added, linked) = ovh.importRemote(ovh.remoteList.filter { picked.contains(it.id) })
                            val parts = listOfNotNull(if (added > 0) "Added $added" else null, if (linked > 0) "linked $linked" else null)
                            c.say(parts.joinToString(", ").replaceFirstChar { it.uppercase() } + ".")
                            // The screen goes home right after the report.
                            c.setScreen(Screen.Home)
                        }, Modifier.fillMaxWidth(), PillStyle.FILLED, picked.isNotEmpty())
                    }
                }
            }
        }
    }
}

/**
 * A refresh icon button used in the headers of the sign-in and import pages.
 */
@Composable private fun IconButtonRefresh(onClick: () -> Unit) { TouchIconButton(onClick) { Icon(LpIcons.refresh, "Refresh") } }

/**
 * One pickable remote server, with an "in app" tag when its provider's hub already links it, and
 * lines for address, plan, place, specs, state and billing.
 */
@Composable
fun RemoteRow(c: Controller, r: RemoteServer, picked: Boolean, onClick: () -> Unit) {
    // Each provider's hub knows which of its servers are already in the app.
    val hub: HostHub = when (r.provider) {
        // Contabo, Njalla, Hetzner and UpCloud use their own hubs; any other provider, OVH
        // included, uses the OVH hub.
        ProviderType.CONTABO -> c.contabo
        ProviderType.NJALLA -> c.njalla
        ProviderType.HETZNER -> c.hetzner
        ProviderType.UPCLOUD -> c.upcloud
        else -> c.ovh
    }
    // Non-null when the hub matches this remote to a server already in the app.
    val inApp = hub.linked(r)
    val shape = RoundedCornerShape(18.dp)
    // Background and border follow the picked flag; the whole row is the tap target.
    Row(
        Modifier.fillMaxWidth()
            .clip(shape)
            .background(if (picked) Lp.cyanSoft else Skin.field)
            .border(1.dp, if (picked) Lp.cyan.copy(alpha = 0.55f) else Skin.fieldEdge, shape)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconBadge(if (picked) LpIcons.checkCircle else LpIcons.server, if (picked) Lp.cyan else Lp.muted, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OneLine(r.name, MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f, false))
                if (inApp != null) {
                    Spacer(Modifier.width(8.dp))
                    Tag("In ${Brand.name}", Lp.green)
                }
            }
            // Null parts are left out, so a server with no plan shows just address and place.
            OneLine(listOfNotNull(r.ip, r.plan, r.place).joinToString(" · "), MaterialTheme.typography.bodySmall)
            // Blank specs are dropped like null ones, so no stray separator is shown.
            OneLine(listOfNotNull(r.specs.takeIf { it.isNotBlank() }, r.state).joinToString(" · "),
                MaterialTheme.typography.bodySmall, Lp.faint)
            // The billing line appears only with an expiry date. A null autoRenew adds no renewal
            // wording.
            r.expires?.let { expires ->
                val renew = when (r.autoRenew) { true -> " · renews by itself"; false -> " · will not renew"; null -> "" }
                OneLine("Paid until $expires$renew", MaterialTheme.typography.bodySmall, Lp.faint)
            }
        }
    }
}

private val color0x14: Color get() = Skin.inset

/**
 * Power and billing card for a server in the app; it draws nothing unless the server is OVH's and
 * the hub is connected.
 */
@Composable
fun OvhCard(c: Controller, s: Server, modifier: Modifier = Modifier) {
    val ovh = c.ovh
    if (!ovh.isOvh(s)) return
    if (!ovh.connected) return
    // Keyed on the server id, so its remote record is loaded again only when the card shows
    // another server.
    LaunchedEffect(s.id) { ovh.loadOne(s) }
    // The remote record is looked up by the provider's service name; null until it arrives, shown
    // as "Asking OVH…".
    val r = ovh.remote[s.provider.serviceName]
    val busy = ovh.acting[s.id]
    // Only the exact state text "Switched off" counts as off. Any other state, or no record yet,
    // shows Restart and Turn off.
    val off = r?.state == "Switched off"
    LpCard(modifier) {
        CardTitle(
            LpIcons.cloud, "OVH",
            r?.let { listOfNotNull(it.state, it.place).joinToString(" · ") } ?: "Asking OVH\u2026",
        ) {
            Tag("API", Lp.cyan)
        }
        if (r?.expires != null) {
            VSpace(10)
            IconRow(
                LpIcons.calendar, Lp.cyan, "Paid until ${r.expires}",
                when (r.autoRenew) {
                    true -> "It renews by itself"
                    false -> "It will not renew by itself"
                    null -> null
                },
            )
        }
        // The hub's running-action text for this server, shown while it is set.
        if (busy != null) {
            VSpace(12)
            NoteLine(busy, Lp.cyan, LpIcons.clock)
        }
        VSpace(12)
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // Turn on calls the hub directly, while Restart and Turn off go through the
            // controller's askOvh with their kind. All three are disabled while an action runs.
            if (off) {
                PillButton("Turn on", LpIcons.power, { ovh.powerOn(s) }, Modifier.weight(1f), PillStyle.FILLED,
                    busy == null)
            } else {
                PillButton("Restart (OVH)", LpIcons.power, { c.askOvh(s, QuickKind.OVH_RESTART) }, Modifier.weight(1f),
                    PillStyle.OUTLINED, busy == null)
                PillButton("Turn off\u2026", LpIcons.power, { c.askOvh(s, QuickKind.OVH_OFF) }, Modifier.weight(1f),
                    PillStyle.OUTLINED, busy == null)
            }
            // The console button is offered whenever the controller has a console for the server,
            // busy or not.
            if (c.hasConsole(s)) {
                PillButton("Console", LpIcons.monitor, { c.console(s) }, Modifier.weight(1f), PillStyle.OUTLINED)
            }
        }
    }
}

/** A list to pick one of [options] from; [picked] is marked. */
@Composable
private fun <T> PickList(options: List<PickOption<T>>, picked: T, onPick: (T) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        // An option is marked when its value equals picked; a tap reports its value.
        options.forEach { o ->
            ChoiceRow(o.icon, o.label, o.line, selected = o.value == picked) { onPick(o.value) }
        }
    }
}

/** Waiting for the list. */
@Composable
private fun LoadingBlock() {
    // The single loading line shown while the import list is first fetched.
    LoadingLine("Looking\u2026")
}

/**
 * A company's connect guide: its mark and [title], then the [steps] of [guide] -- the ones done
 * folded to their summary, the current one open with its note and next button, the rest waiting --
 * and once finished, [doneTitle], what was [found] and [done]. [whyTitle]/[why] explain what it
 * gives, and [links] lead on.
 */
@Composable
private fun ConnectGuide(
    logoKey: String,
    company: String,
    title: String,
    guide: GuideModel,
    steps: List<GuideStepSpec>,
    doneTitle: String,
    found: String,
    whyTitle: String,
    why: String,
    links: List<Pair<String, () -> Unit>> = emptyList(),
    done: @Composable ColumnScope.() -> Unit,
) {
    // The header row shows the logo, title and guide.title(), with the why text behind an info
    // button.
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            ProviderLogo(logoKey, 40.dp, company)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = Lp.strong, style = MaterialTheme.typography.titleMedium)
                Text(guide.title(), color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
            InfoButton(whyTitle, why)
        }
        steps.forEachIndexed { i, st ->
            VSpace(12)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // A step's mark is checked once the guide is finished or the step is before the
                // current index.
                StepMark(i + 1, guide.finished || i < guide.index)
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    // The open step shows its title and other steps their label; steps after the
                    // current one are greyed.
                    Text(if (i == guide.index && !guide.finished) st.title else st.label,
                        color = if (i > guide.index) Lp.faint else Lp.strong, style = MaterialTheme.typography.bodyMedium)
                    // A passed step shows its summary under the label when it has one.
                    if (i < guide.index) st.summary?.let { Text(it, color = Lp.faint, style = MaterialTheme.typography.bodySmall) }
                }
                // A step already passed can be opened again.
                if (i < guide.index && !guide.finished) ActionChip("Change", LpIcons.edit) { guide.change(i) }
            }
            // Only the current step is expanded, and none once the guide is finished.
            if (i == guide.index && !guide.finished) {
                st.note?.let { VSpace(8); NoteLine(it, Lp.amber, LpIcons.warn) }
                VSpace(8)
                // A bare body gets the card's own column; otherwise it is wrapped in a full-width
                // column with 8 dp gaps.
                if (st.bare) st.body(this)
                else Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) { st.body(this) }
                val label = st.nextLabel
                // No Next button when the step hides it or gives no label.
                if (!st.hideNext && label != null) {
                    VSpace(10)
                    // The step's own onNext runs when given; otherwise the guide simply advances.
                    PillButton(label, st.nextIcon, { st.onNext?.invoke() ?: guide.next() },
                        Modifier.fillMaxWidth(), PillStyle.PRIMARY, enabled = st.nextEnabled)
                    // The reason text appears only while Next is disabled.
                    if (!st.nextEnabled) st.nextWhy?.let { Text(it, color = Lp.faint, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
        // The finished panel: the done title, what was found, then the caller's done slot.
        if (guide.finished) {
            VSpace(12)
            NoteLine(doneTitle, Lp.green, LpIcons.checkCircle)
            Text(found, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
            VSpace(8)
            done()
        }
        // Links sit as chips at the bottom, outside the steps, and show whether or not the guide
        // is finished.
        if (links.isNotEmpty()) {
            VSpace(12)
            ChipRow { links.forEach { (label, open) -> ActionChip(label, LpIcons.external, open) } }
        }
    }
}
