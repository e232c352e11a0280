/*
 * Shows the restore of a lost server, both as a flow driven by the restore hub and as a separate
 * four-step wizard. RestoreScreen looks for a restore worth showing for the server. If it finds
 * one, it shows progress or the finished result. Otherwise it shows one of three pages chosen by
 * the hub's page field: pick the lost server, say where the backups are, and choose the new
 * server. The wizard keeps its step, method and checkbox in local remembered state, and reads and
 * writes everything else through the shared hub. A row and a backup-keys card for a server's own
 * page open or resume the same restore flow.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.RestorePage
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.KeptState
import org.zalvotix.admin.app.ServerRestoreHub
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.app.RestoreKinds
import org.zalvotix.admin.status.Fmt
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.MoveCompany
import org.zalvotix.admin.app.MoveTarget
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.ovh.Money
import org.zalvotix.admin.ovh.Plan
import androidx.compose.foundation.layout.heightIn
import org.zalvotix.admin.app.MoveTone
import org.zalvotix.admin.app.RestoreStage
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.ServerRestore
import org.zalvotix.admin.model.plural
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.ui.draw.clip
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn
import kotlin.text.isBlank
import kotlin.text.take
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily

/**
 * Builds the restore screen for serverId, or for any server when serverId is blank. A matching
 * restore always takes priority over the hub's page, so the pick, where and new pages are never
 * drawn while that restore is running, failed, or done and still marked to show. For example, if a
 * restore is done and celebrate is false, it is shown only when shownDone equals its id.
 */
@Composable
fun RestoreScreen(c: Controller, serverId: String) {
    val hub = c.serverRestore
    // The restores are searched newest-first because asReversed walks the list from its end, so
    // the latest entry that matches wins.
    val restores = hub.restores
    // The latest restore for this server that is running, failed, or done and still to be shown.
    val current = restores.asReversed().firstOrNull { r ->
        (serverId.isBlank() || r.lostId == serverId) &&
            (r.state == "running" || r.state == "failed" ||
                (r.state == "done" && (hub.celebrate || hub.shownDone == r.id)))
    }
    // The id keys the effect below, so resume is called once for each restore that becomes
    // current. Later state changes of the same restore don't call it again; a null id runs the
    // effect, which then does nothing.
    val id = current?.id
    // Re-attach to a restore that is still running.
    LaunchedEffect(id) {
        if (current != null && current.state == "running") {
            hub.resume(current.id)
        }
    }
    Column(Modifier.fillMaxSize()) {
        Page {
            // The checks run in this order: a current restore first, then PICK, then WHERE. Any
            // other page value falls through to the new-server page.
            if (current != null) {
                // When done, the subtitle names the kept copy and uses "Old <name>" if oldName is
                // blank. Going back clears shownDone, so a done restore that only matched through
                // shownDone no longer matches the search above, unless celebrate is set.
                Header(
                    title = (if (current.state == "done") "Restored " else "Restoring ") + current.name,
                    meta = if (current.state == "done") {
                        "The lost server is kept as " + (current.oldName.ifBlank { "Old " + current.name })
                    } else {
                        "You can close the app · it carries on"
                    },
                    onBack = {
                        hub.shownDone = null
                        c.goBack()
                    },
                    icon = LpIcons.refresh,
                )
                // With two arguments this call resolves to the ColumnScope overload that takes the
                // controller and the restore, so the page can claim the column's spare height.
                RestoringPage(c, current)
            } else if (hub.page == RestorePage.PICK) {
                Header(
                    title = "Restore a lost server",
                    meta = "Bring it back from its backups",
                    onBack = { c.goBack() },
                    icon = LpIcons.refresh,
                )
                // The scope is passed along so PickPage can apply weight to its scrolling list.
                PickPage(this, c)
            } else if (hub.page == RestorePage.WHERE) {
                // Going back asks the hub to step back first. Only when back returns false does
                // the screen itself close.
                Header(
                    title = "The backups",
                    meta = hub.lost?.name?.let { "Where $it's backups are kept" } ?: "",
                    onBack = { if (!hub.back()) c.goBack() },
                    icon = LpIcons.refresh,
                )
                WherePage(c)
            } else {
                // Here the result of back is ignored, so the screen stays open even when the hub
                // cannot step back.
                Header(
                    title = "The new server",
                    meta = hub.lost?.name?.let { "Where $it comes back" } ?: "",
                    onBack = { hub.back() },
                    icon = LpIcons.refresh,
                )
                NewPage(this, c)
            }
        }
    }
    // The sheet is drawn outside the Column so it sits over the page. It shows only while
    // celebrate is on and the current restore is done.
    if (hub.celebrate && current?.state == "done") RestoredSheet(c, current)
}

// ============================================================
// Restore wizard. Pick the lost server, attempt it, don't panic, go.
// ============================================================

private enum class RestoreStep { PICK, CONFIRM, ATTEMPT, RESULT }

private enum class RestoreMethod { AUTO, MANUAL }

/**
 * The server wizard: pick → confirm → attempt → result. It stages one server at a time on a
 * replacement Cloudlet; the panic kit comes first and is one of the attempt checkboxes.
 */
@Composable
fun RestoreWizardPage(controller: Controller, onBack: () -> Unit) {
    // The wizard's step, method and kitReady live only in this composition, while the lost server,
    // message and running flag live in the hub. Leaving the wizard therefore resets the first
    // three but not the hub.
    val hub = controller.serverRestore
    var step by remember { mutableStateOf(RestoreStep.PICK) }
    var method by remember { mutableStateOf(RestoreMethod.AUTO) }
    var kitReady by remember { mutableStateOf(false) }

    // If there's nothing to restore, step aside.
    if (!hub.hasLostServers && step == RestoreStep.PICK) {
        EmptyState("No lost servers", "You don't have any servers to restore.")
        // Returning after EmptyState means the top bar and step strip are not drawn at all.
        return
    }

    Column(Modifier.fillMaxSize()) {
        // ── Top bar ──
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.sectionInset, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // reset runs before onBack, so the hub no longer holds a picked server or message when
            // the caller's screen appears.
            LpButton(
                text = "Stop and go back",
                icon = LpIcons.arrowLeft,
                style = BtnStyle.Quiet,
                onClick = { hub.reset(); onBack() },
                focusKey = "restore_back",
            )
            Spacer(Modifier.width(12.dp))
            // The bar title is the picked lost server's name, or the generic title until one is
            // picked.
            Text(hub.lostServer?.name ?: "Restore wizard", fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.weight(1f))
            StepStrip(step)
        }

        // ── Body ──
        when (step) {
            // Next becomes enabled as soon as pickLost sets lostServer; the step itself only moves
            // on when Next is pressed.
            RestoreStep.PICK -> {
                PickPage(this, controller)
                PillButton("Next", LpIcons.ArrowRight, { step = RestoreStep.CONFIRM },
                    Modifier.fillMaxWidth().padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                    PillStyle.PRIMARY, enabled = hub.lostServer != null)
            }
            // Confirm can move back to PICK or forward to ATTEMPT; the chosen method is held above
            // so it survives moving between steps.
            RestoreStep.CONFIRM -> ConfirmPage(
                scope = this,
                controller = controller,
                method = method,
                onToggleMethod = { method = it },
                onBack = { step = RestoreStep.PICK },
                onNext = { step = RestoreStep.ATTEMPT },
            )
            // beginAttempt runs for both methods, but only AUTO goes on to start(false). With
            // MANUAL, the wizard moves to RESULT without starting anything in the hub.
            RestoreStep.ATTEMPT -> AttemptPage(
                scope = this,
                controller = controller,
                method = method,
                kitReady = kitReady,
                onKitReadyChange = { kitReady = it },
                onBack = { step = RestoreStep.CONFIRM },
                onRestore = {
                    hub.beginAttempt()
                    if (method == RestoreMethod.AUTO) {
                        hub.start(false)
                    }
                    step = RestoreStep.RESULT
                },
            )
            // On Done, revertStripping runs first, then reset, then the caller's onBack, in that
            // order.
            RestoreStep.RESULT -> ResultPage(
                scope = this,
                controller = controller,
                onDone = { controller.serverRestore.revertStripping(); hub.reset(); onBack() },
            )
        }
    }
}

// The stages the wizard walks, as the strip's own words.
private val stepNames = listOf("Pick", "Confirm", "Restore", "Result")

/**
 * Draws the "Step n of 4" label and the four stage names, each coloured by where it stands against
 * the current step.
 */
@Composable
private fun StepStrip(step: RestoreStep) {
    // The current stage, so "4" doesn't read as off the end of a four-stage wizard.
    val number = step.ordinal + 1
    Row(verticalAlignment = Alignment.CenterVertically) {
        LpStatusDot(MaterialTheme.colorScheme.primary, size = 8.dp)
        Spacer(Modifier.width(Spacing.statusDotGap))
        Text("Step $number of ${stepNames.size}", fontSize = Type.small, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Spacer(Modifier.width(10.dp))
        // Each stage name is coloured by its index. For example, on CONFIRM (ordinal 1), Pick is
        // green, Confirm is primary and bold, and Restore and Result use the outline colour.
        stepNames.forEachIndexed { i, name ->
            val on = i == step.ordinal
            val done = i < step.ordinal
            val color = when {
                on -> MaterialTheme.colorScheme.primary
                done -> Palette.green
                else -> MaterialTheme.colorScheme.outline
            }
            Text(
                name,
                fontSize = Type.small,
                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                color = color,
            )
            // A separator follows every name except the last, so four names get three separators.
            if (i < stepNames.lastIndex) Text("  ›  ", fontSize = Type.mini, color = MaterialTheme.colorScheme.outline)
        }
    }
}

// ── PICK ──

/** Lists the servers that stopped answering; tapping one marks it as the lost server. */
@Composable
private fun PickPage(scope: ColumnScope, c: Controller) {
    val hub: ServerRestoreHub = c.serverRestore
    // with(scope) brings ColumnScope's weight into reach, so the list takes the height left under
    // the caller's bar.
    with(scope) {
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberPaneScroll())
                .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
        ) {
            LpCard(highlight = true) {
                Text("Pick the server that is gone. The wizard restores one server at a time.", fontSize = Type.small)
            }

            // A blank message means there is nothing to warn about.
            hub.message.ifBlank { null }?.let {
                NoteLine(it, Lp.amber, LpIcons.warn)
            }

            LpCard {
                // The candidate list is asked for on every recomposition. When it is empty, a note
                // takes the place of the rows.
                val list = hub.lostCandidates()
                CardTitle(
                    LpIcons.server,
                    "Which server is lost?",
                    if (list.isEmpty()) "None is missing" else "These servers are not answering",
                )
                Column(
                    modifier = Modifier.padding(top = Dim.headerGap),
                    verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                ) {
                    if (list.isEmpty()) {
                        NoteLine(
                            "Every server you have is answering. A server that is gone shows here once the app can't reach it.",
                            Lp.cyan,
                            LpIcons.infoCircle,
                        )
                    }
                    // Each lost candidate becomes a tappable box whose subtitle depends on whether
                    // the backup keys hold a KEPT entry for its id.
                    for (server: Server in list) {
                        // Only a KEPT state for this id means a backup key is kept for the server.
                        val state: KeptState? = c.backupKeys.state[server.id]
                        // The box is always drawn unselected; the picked server is marked only by
                        // its bold name. A tap hands the server to the hub's pickLost.
                        EntryBox(
                            modifier = Modifier.clickable(role = Role.Button) { hub.pickLost(server) },
                            selected = false,
                        ) {
                            val picked = hub.lostServer?.id == server.id
                            Text(server.name, fontWeight = if (picked) FontWeight.Bold else FontWeight.Normal)
                            Text(
                                if (state?.kind == KeptState.Kind.KEPT) "Backup key kept" else "No backup key kept",
                                fontSize = Type.small,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                }
            }
        }
    }
}

// Shows where the backups are kept and the fields for picking or typing that place.
@Composable
private fun ColumnScope.WherePage(c: Controller) {
    // With no lost server, the page switches the hub back to PICK and draws nothing on this pass.
    val lost = c.serverRestore.lost ?: run { c.serverRestore.page = RestorePage.PICK; return }
    c.secretsRev
    Column(
        modifier = Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(Spacing.pagePadding, 12.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
    ) {
        // A non-null keys value chooses the branch with places filled in from the kept copy. A
        // null value leads to the branch where the user types the details.
        val kept = c.serverRestore.keys
        c.serverRestore.message.takeIf { it.isNotBlank() }?.let { NoteLine(it, Lp.amber, LpIcons.Warn) }

        if (kept != null) {
            // The keys are kept in LibreVault; the user picks one of their places.
            LpCard {
                CardTitle(LpIcons.Drive, "Where are they kept?",
                    "Chosen for you from your LibreVault copy", body = wherePageBody(lost))
                Column(
                    modifier = Modifier.padding(top = Dim.headerGap),
                    verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                ) {
                    // One row is drawn for each kept place. Its kind comes from the place's type
                    // and host, and only "storagebox" gets the cloud icon. The subtitle joins the
                    // non-blank name and host with " · ", so a name "Main" with a blank host reads
                    // just "Main". A row is selected when the hub's placeIndex equals the place's
                    // index.
                    kept.places().forEach { place ->
                        val kind = RestoreKinds.of(place.type, place.host)
                        ChoiceRow(
                            vector = if (kind == "storagebox") LpIcons.Cloud else LpIcons.Drive,
                            title = RestoreKinds.title(kind),
                            subtitle = listOfNotNull(
                                place.name.takeIf { it.isNotBlank() }, place.host.ifBlank { null },
                            ).joinToString(" · "),
                            selected = c.serverRestore.placeIndex == place.index,
                            onClick = { c.serverRestore.pickPlace(place) },
                        )
                    }
                }
            }
            // The age is worked out by Fmt.ago from the time the keys were copied and the current
            // time.
            StatusCard(Tone.GOOD, "Backup keys kept in LibreVault",
                "Copied ${Fmt.ago(kept.at, c.p.now())}. Nothing to type.", LpIcons.Key)
            // This warning appears when the kind is "bserver" even though keys are kept.
            if (c.serverRestore.kind == "bserver") NoteLine(
                "If the Backup Server itself is gone too, its backups can't be opened yet: that needs its own key. One with a self-made certificate also needs its new certificate before it can connect.",
                Lp.amber, LpIcons.Warn)
        } else {
            // Without kept keys, either LibreVault has to be opened first or the place is typed in.
            if (!c.secretsAvailable) LibreVaultLine(c, "backup keys")
            else StatusCard(Tone.WARN, "No backup keys kept for ${lost.name}",
                "Say where the backups are and type their password.", LpIcons.Key)

            LpCard {
                CardTitle(LpIcons.Drive, "Where are they kept?",
                    "Pick one and fill in what you know")
                Column(
                    modifier = Modifier.padding(top = Dim.headerGap),
                    verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                ) {
                    // Exactly three kinds are offered. Picking one also clears the message, so a
                    // warning about the previous kind goes away.
                    for (kind in listOf("storagebox", "sftp", "bserver")) {
                        ChoiceRow(
                            vector = if (kind == "storagebox") LpIcons.Cloud else LpIcons.Drive,
                            title = RestoreKinds.title(kind),
                            subtitle = when (kind) {
                                "storagebox" ->
                                    if (c.serverRestore.boxLinked) "The app finds it in your Hetzner account"
                                    else "Link your Hetzner Storage Box account first"
                                "sftp" -> "Address, folder and password"
                                else -> "Can't be done from typed details yet"
                            },
                            selected = c.serverRestore.kind == kind,
                            onClick = { c.serverRestore.kind = kind; c.serverRestore.message = "" },
                        )
                    }
                }
            }

            // SFTP — typed, with nothing to fill from.
            if (c.serverRestore.kind == "sftp") {
                // Each field writes straight into the hub's form. The port is kept as text, just
                // as it was typed.
                LpCard {
                    CardTitle(LpIcons.Terminal, "The SFTP server", "Fill in what you know")
                    Column(
                        modifier = Modifier.padding(top = Dim.headerGap),
                        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                    ) {
                        LpField("Address", c.serverRestore.form.host,
                            { c.serverRestore.form.host = it }, placeholder = "u123456.your-storagebox.de")
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top) {
                            LpField("Port", c.serverRestore.form.port, { c.serverRestore.form.port = it },
                                modifier = Modifier.weight(1f))
                            LpField("User", c.serverRestore.form.user, { c.serverRestore.form.user = it },
                                modifier = Modifier.weight(2f))
                        }
                        LpField("Folder", c.serverRestore.form.path, { c.serverRestore.form.path = it })
                        LpField("Login password", c.serverRestore.form.loginPassword,
                            { c.serverRestore.form.loginPassword = it }, secret = true)
                    }
                }
            }

            // The password the backups were made with; not asked for a Backup Server.
            if (c.serverRestore.kind != "bserver") {
                LpCard {
                    CardTitle(LpIcons.Key, "Backup password", "The one the backups were made with")
                    Column(modifier = Modifier.padding(top = Dim.headerGap)) {
                        LpField("", c.serverRestore.form.backupPassword,
                            { c.serverRestore.form.backupPassword = it }, secret = true)
                    }
                }
            }

            // For "bserver", this note replaces the password card that is hidden above.
            if (c.serverRestore.kind == "bserver") {
                NoteLine(
                    "A Backup Server keeps its passwords in its own vault, which you open through LibreVault. " +
                    "Nothing is copied from it, so restoring from one is done there. Pick a Storage Box or any SFTP server here.",
                    Lp.amber, LpIcons.Warn)
            }
        }

        // The problem is shown only once a message exists, or for "bserver" without kept keys. For
        // example, an SFTP form with an empty host and a blank message shows no note until Next is
        // pressed.
        val blocked = c.serverRestore.placeProblem()
            ?.takeIf { c.serverRestore.message.isNotBlank() || c.serverRestore.kind == "bserver" && c.serverRestore.keys == null }
        blocked?.let { NoteLine(it, Lp.amber, LpIcons.Warn) }

        // placeProblem is checked again at the moment of the press. A problem is stored in the
        // message, which makes the note above appear. With no problem, the message is cleared, the
        // page moves to NEW and the choices start loading.
        PillButton("Next", LpIcons.ArrowRight, {
            val problem = c.serverRestore.placeProblem()
            if (problem != null) c.serverRestore.message = problem
            else {
                c.serverRestore.message = ""
                // The page is set before loadChoices is called, so the new page is already
                // selected when the loading starts.
                c.serverRestore.page = RestorePage.NEW
                c.serverRestore.loadChoices()
            }
        }, Modifier.fillMaxWidth(), PillStyle.PRIMARY,
            enabled = c.serverRestore.placeProblem() == null || c.serverRestore.message.isBlank())
    }
}

/**
 * Lets the user pick where the lost server is restored to, buying a new one if needed.
 */
@Composable
private fun NewPage(scope: ColumnScope, controller: Controller) {
    val hub = controller.serverRestore
    // Without a lost server this page draws nothing, and it does not switch the page the way
    // WherePage does.
    val lost = hub.lost ?: return

    // agreed and confirming are remembered here, so both reset when the page leaves composition.
    val agreed = remember { mutableStateOf(false) }
    val confirming = remember { mutableStateOf(false) }
    // Keyed by the lost server's id, so the choices are loaded again only when a different server
    // is being restored.
    LaunchedEffect(lost.id) { hub.loadChoices() }

    RestorePane(scope) {
        val note = hub.message.takeIf { it.isNotBlank() }
        if (note != null) NoteLine(note, Lp.amber, LpIcons.warn)

        val chosen = hub.target
        LpCard {
            CardTitle(LpIcons.plus, "A new server", "Made, encrypted and set up for you")
            Column(
                modifier = Modifier.padding(top = Dim.headerGap),
                verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
            ) {
                // The fitting plans are split into two lists. For example, if a company has
                // fitting plans p1, p2 and p3 and p2 is recommended, pairs gets (company, p2) and
                // more gets p1 and p3. With no recommendation, every fitting plan goes to more,
                // because a null best code never equals a plan's code.
                val pairs = ArrayList<Pair<MoveCompany, Plan>>()
                val more = ArrayList<Pair<MoveCompany, Plan>>()
                for (company in hub.companies) {
                    // The plan that fits best, for every linked company, up front.
                    val best = hub.recommended(company)
                    if (best != null) pairs.add(company to best)
                    // And every other plan that would hold it, tucked away.
                    company.plans.filter { it.fits }.forEach {
                        if (it.code != best?.code) more.add(company to it)
                    }
                }
                // The loading line shows only while the choices are busy and no company has
                // arrived yet. Once one is listed, its rows replace it.
                if (hub.choicesBusy && hub.companies.isEmpty()) {
                    LoadingLine("Asking your hosting companies\u2026")
                }
                if (!hub.choicesBusy && hub.companies.isEmpty()) {
                    NoteLine("No hosting company is linked yet.", Lp.cyan, LpIcons.cloud)
                }
                pairs.forEach { (company, plan) ->
                    RestorePlanChoice(hub, company, plan, chosen)
                }
                // Each company's error is shown on its own line below the recommended rows, so one
                // failing company does not hide the others.
                hub.companies.forEach { company ->
                    company.error?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
                }
                // The fold's open state is remembered inside the card, so it starts closed each
                // time the page is composed afresh.
                val showMore = remember { mutableStateOf(false) }
                if (more.isNotEmpty()) {
                    FoldLink("More sizes and companies", showMore.value) { showMore.value = !showMore.value }
                    if (showMore.value) {
                        // The extra plans from all companies are sorted together by monthly price,
                        // cheapest first.
                        more.sortedBy { it.second.monthly }.forEach { (company, plan) ->
                            RestorePlanChoice(hub, company, plan, chosen)
                        }
                    }
                }
                // The link button is hidden while the choices are busy. It is primary when no
                // company is linked and tonal otherwise.
                if (!hub.choicesBusy) {
                    PillButton(
                        if (hub.companies.isEmpty()) "Link a hosting company" else "Link another company",
                        LpIcons.cloud,
                        onClick = { controller.go(Screen.Providers) },
                        modifier = Modifier.fillMaxWidth(),
                        style = if (hub.companies.isEmpty()) PillStyle.PRIMARY else PillStyle.TONAL,
                    )
                }
            }
        }

        // The existing servers that could take the restore are listed in their own card, next to
        // the new-server choices.
        val candidates = hub.candidates()
        LpCard {
            CandidatesCard(candidates, lost, chosen, hub, controller)
        }

        // How the restore goes and the time it takes
        LpCard {
            // The info lambda is built by NewPageInfoContent for the lost server and called inside
            // the title's content slot.
            CardTitle(
                LpIcons.clock,
                "How it goes",
                "It takes ${lost.name}'s name · about 35 minutes",
            ) { NewPageInfoContent(lost)() }
        }

        // A new server is only bought after the user agrees and confirms.
        val paying = (chosen as? MoveTarget.New)?.pick
        // A paying target exists only when the chosen target is a MoveTarget.New with a pick. Any
        // other choice takes the plain Restore path.
        if (paying != null) {
            // The company's name comes from the pick's provider id. When no linked company has
            // that id, it falls back to "the company".
            val name = hub.companies.firstOrNull { it.id == paying.provider }?.name ?: "the company"
            // The price here is formatted from the pick's monthly amount and currency, whatever
            // the row showed.
            val price = Money.format(paying.monthly, paying.currency)
            AgreeBox(
                checked = agreed.value,
                text = AnnotatedString(
                    "I agree to $name's terms and to pay $price a month for the new server " +
                        "until I cancel it.",
                ),
                onChange = { agreed.value = it },
            )
            // Buying needs the box to be ticked and nothing running. The button only opens the
            // sheet, and start(false) runs on Yes, after the sheet closes.
            PillButton(
                "Buy and restore", LpIcons.refresh,
                { confirming.value = true },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE,
                enabled = agreed.value && !hub.running,
            )
            if (confirming.value) {
                ConfirmSheet(
                    title = "Buy this server?",
                    line = "$name will charge $price now and every month until you cancel. " +
                        "The restore starts when you say yes.",
                    yes = "Yes, buy it", no = "Not yet",
                    onYes = { confirming.value = false; hub.start(false) },
                    onNo = { confirming.value = false },
                    icon = LpIcons.cloud,
                )
            }
        } else {
            // Without a purchase, pressing Restore starts at once. It needs a chosen target and
            // shows as busy while the hub runs.
            PillButton(
                "Restore", LpIcons.refresh, { hub.start(false) },
                modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE,
                enabled = chosen != null,
                busy = hub.running,
            )
        }
    }
}

// Draws one selectable plan row with its provider logo, name, specs, price and stock state.
@Composable
private fun RestorePlanChoice(
    hub: ServerRestoreHub,
    company: MoveCompany,
    plan: Plan,
    target: MoveTarget?,
) {
    // A plan with no places counts as out of stock. Its row can still be tapped, but the tap does
    // nothing.
    val full = plan.places.isEmpty()
    // The row is chosen only when the target is a new server whose provider and planCode both
    // match this company and plan. A missing pick counts as false.
    val chosen = (target as? MoveTarget.New)?.pick
        ?.let { p -> p.provider == company.id && p.planCode == plan.code } == true
    // Companies marked listPrice show the plain monthly amount; the others show the amount with
    // VAT.
    val price = Money.format(if (company.listPrice) plan.monthly else plan.monthlyWithVat, company.currency)
    Row(
        Modifier
            .fillMaxWidth()
            .darkBox(chosen)
            .clickable(
                role = Role.RadioButton,
                onClick = { if (!full) hub.pick(company, plan) },
            ).heightIn(min = 64.dp)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ProviderLogo(company.id, 36.dp, company.name)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "${company.name} · ${plan.name}",
                maxLines = 2,
                style = MaterialTheme.typography.bodyLarge.copy(
                    color = Lp.strong,
                    fontWeight = FontWeight.SemiBold,
                ),
            )
            Text(
                "${plan.cpu} cores · ${plan.ramGb} GB · ${plan.diskGb} GB",
                color = Lp.faint,
                style = MaterialTheme.typography.bodySmall,
            )
            if (full) {
                Text(
                    "Out of stock here",
                    color = Lp.amber,
                    style = MaterialTheme.typography.bodySmall
                        .copy(fontWeight = FontWeight.SemiBold),
                )
            }
        }
        Spacer(Modifier.width(8.dp))
        // An out-of-stock row shows "Not now" in place of the price column.
        if (full) {
            Text("Not now", color = Lp.muted, fontSize = 12.sp)
        } else {
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    price,
                    color = Lp.strong,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.ExtraBold,
                )
                Text("a month", color = Lp.muted, fontSize = 11.sp)
            }
        }
    }
}

/**
 * The page shown while a server is being restored: the step boxes, the failure card with its
 * host choice or retry buttons, the finished-state cards and the confirmation for removing the
 * lost server.
 */
@Composable
private fun ColumnScope.RestoringPage(c: Controller, m: ServerRestore) {
    val hub = c.serverRestore
    // working needs the hub to be running and this restore to be in the running state, so a failed
    // or done restore never shows a spinner.
    val working = hub.running && m.state == "running"
    var confirmRemove by remember { mutableStateOf(false) }
    Column(
        Modifier
            .weight(1f)
            .verticalScroll(rememberPaneScroll())
            .padding(Spacing.pagePadding, 12.dp),
        Arrangement.spacedBy(Spacing.cardGap),
    ) {
        LpCard {
            Column(Modifier, Arrangement.spacedBy(Spacing.rowGap)) {
                // Each stage is compared with the restore's stage number. For example, with stage
                // 2 while running, stages 1 and 2 are done, stage 3 is current and later stages
                // wait. When the state is done, every stage counts as done. The failed flag goes
                // only to the current stage.
                for (stage in RestoreStage.values()) {
                    // Making a new server is only a step when the restore asked for one.
                    if (stage == RestoreStage.MAKE && !m.newServer) continue
                    val done = m.state == "done" || m.stage >= stage.n
                    val current = !done && m.stage + 1 == stage.n
                    RestoreStepBox(hub, m, stage, done, current, m.state == "failed" && current, working)
                }
            }
        }
        if (m.state == "failed") {
            // A failStep of 0 or below is raised to 1, so the title never reads "step 0".
            StatusCard(
                Tone.BAD,
                "Stopped at step ${m.failStep.coerceAtLeast(1)}",
                m.failText.ifBlank { "Something went wrong." },
                LpIcons.Warn,
                info = "Nothing is lost. Try again carries on from this step. Nothing on the lost server or in its backups is changed by a restore.",
            ) {
                // When the restore offers hosts, their buttons replace Try again and Cancel. Every
                // host button is disabled while the hub is running.
                if (m.hosts.isNotEmpty()) {
                    // The restore needs a host picked before it can go on.
                    Column(Modifier.padding(top = 10.dp), Arrangement.spacedBy(Spacing.rowGap)) {
                        for (host in m.hosts) {
                            PillButton(
                                host,
                                LpIcons.Server,
                                { hub.chooseHost(m.id, host) },
                                Modifier.fillMaxWidth(),
                                PillStyle.PRIMARY,
                                !hub.running,
                            )
                        }
                    }
                } else {
                    // Cancel tells the hub first and then leaves the screen. Try again shows as
                    // busy while the hub runs.
                    ButtonRow(
                        listOf(
                            Btn("Try again", LpIcons.Refresh, PillStyle.PRIMARY) { hub.tryAgain(m.id) }
                                .busy(hub.running),
                            Btn("Cancel", LpIcons.X, PillStyle.OUTLINED, !hub.running) {
                                hub.cancel(m.id)
                                c.goBack()
                            },
                        ),
                    )
                }
            }
        }
        // The summary title reads "All fine" when toFinish is 0. Otherwise it reads, for example,
        // "2 things to finish", worded by plural.
        if (m.state == "done") {
            if (hub.rows.isNotEmpty()) {
                LpCard {
                    CardTitle(
                        LpIcons.CheckCircle,
                        "Every app checked",
                        if (hub.toFinish == 0) "All fine" else plural(hub.toFinish, "thing") + " to finish",
                    )
                    Column(Modifier.padding(top = Dim.headerGap), Arrangement.spacedBy(Spacing.rowGap)) {
                        for (row in hub.rows) {
                            RestoreFact(row.tone, row.title, row.detail)
                        }
                    }
                }
            }
            // The pairing note is triggered by a row whose detail contains "no manifest", in any
            // letter case.
            if (hub.rows.any { it.detail.contains("no manifest", ignoreCase = true) }) {
                NoteLine(
                    "This backup was made before backups carried the private network keys, so your phone and computer may need pairing with " +
                        m.name + " again.",
                    Lp.Amber,
                    LpIcons.Warn,
                )
            }
            // Each record to change by hand becomes an amber fact with no second line.
            if (m.dnsManual.isNotEmpty()) {
                LpCard {
                    CardTitle(LpIcons.Globe, "Change these by hand", "Their company is not linked")
                    Column(Modifier.padding(top = Dim.headerGap), Arrangement.spacedBy(Spacing.rowGap)) {
                        for (record in m.dnsManual) {
                            RestoreFact(MoveTone.AMBER, record, "")
                        }
                    }
                }
            }
            // The remove button only opens the dialog below and is disabled while the hub runs.
            PageBlock(danger = true) {
                PillButton(
                    "Remove the lost server",
                    LpIcons.X,
                    { confirmRemove = true },
                    Modifier.fillMaxWidth(),
                    PillStyle.OUTLINED,
                    !hub.running,
                )
            }
        }
        // The hub's message is shown in red at the bottom of the page whenever it is not blank.
        hub.message.takeUnless { it.isBlank() }?.let {
            NoteLine(it, Lp.Red, LpIcons.Warn)
        }
    }
    // The dialog names the server from the controller's list by lostId and falls back to the
    // restore's own name. Confirming closes the dialog, removes the lost server and leaves the
    // screen.
    if (confirmRemove) {
        val lost = c.servers.firstOrNull { it.id == m.lostId }
        ConfirmDialog(
            "Remove ${lost?.name ?: m.name}?",
            "Remove ${lost?.name ?: m.name} from ${Brand.name}? The server itself is not touched. You can add it again later.",
            "Remove",
            {
                confirmRemove = false
                hub.removeLost(m.id)
                c.goBack()
            },
            { confirmRemove = false },
        )
    }
}

/**
 * Shows a "Delete old copy" button. Nothing is deleted until the dialog's Delete is pressed;
 * dismissing the dialog only closes it.
 */
@Composable
private fun RestoringPage(hub: ServerRestoreHub, restore: ServerRestore, controller: Controller) {
    var confirmDeleteOld by remember { mutableStateOf(false) }

    TextButton(onClick = { confirmDeleteOld = true }) {
        Text("Delete old copy")
    }

    if (confirmDeleteOld) {
        AlertDialog(
            onDismissRequest = { confirmDeleteOld = false },
            confirmButton = {
                // Removes the old copy, clears the finished marker and leaves the page
                TextButton(onClick = {
                    confirmDeleteOld = false
                    hub.deleteOld(restore.id)
                    hub.setShownDone(null)
                    controller.goBack()
                }) {
                    Text("Delete")
                }
            },
        )
    }
}

/**
 * One summary row: a mark in the given tone without a number, a bold title, and the line under it
 * when that line has text.
 */
@Composable
private fun RestoreFact(tone: MoveTone, title: String, line: String) {
    EntryBox(selected = false) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            StepMark(tone, null)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    title,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = Lp.strong,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
                // The second line is only shown when it has text
                if (line.isNotBlank()) {
                    Text(
                        line,
                        color = Lp.faint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

/**
 * Draws one stage of a restore. The tone is red when failed, then green when done, otherwise grey;
 * failed wins even if done is also set.
 */
@Composable
private fun RestoreStepBox(
    hub: ServerRestoreHub,
    f: ServerRestore,
    s: RestoreStage,
    done: Boolean,
    now: Boolean,
    failed: Boolean,
    active: Boolean,
) {
    val tone = when {
        failed -> MoveTone.RED
        done -> MoveTone.GREEN
        else -> MoveTone.GREY
    }
    EntryBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Spinner only while actually working on this step — not in the error state.
            if (now && !failed && active) {
                StepMark(MoveTone.GREY, number = null, busy = true)
            } else {
                // Only a stage that is neither done nor failed shows its number. For example, a
                // waiting stage 3 shows "3", while a done stage shows only its green mark.
                StepMark(tone, number = if (done || failed) null else s.n)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(
                    // On an existing server the setup step is shown as already checked.
                    if (s == RestoreStage.SETUP && !f.newServer) "ZalvoTix checked" else s.title,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        color = if (done || now) Lp.strong else Lp.muted,
                        fontWeight = if (done || now) FontWeight.SemiBold else FontWeight.Normal,
                    ),
                )
                // The detail line is drawn only for the current stage that has not failed.
                // Finished stages get a detail only through the CONNECT branch below.
                if (now && !failed) {
                    if (s == RestoreStage.RESTORE) {
                        // Until the app count is known, show the hub's note or "Starting"
                        // instead of "… of 0 apps".
                        val progressLabel = if (f.appsTotal > 0) {
                            "${f.appsDone.coerceAtMost(f.appsTotal)} of ${f.appsTotal} apps"
                        } else hub.stepNote.ifBlank { "Starting" }
                        Text(
                            progressLabel,
                            color = Lp.faint,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Spacer(Modifier.height(6.dp))
                        // Determinate once at least one app is done; indeterminate until then.
                        val fraction = if (f.appsTotal > 0 && f.appsDone > 0) {
                            (f.appsDone.toFloat() / f.appsTotal).coerceIn(0f, 1f)
                        } else null
                        // The same shape is shared by the determinate bar and the indeterminate
                        // bar, so switching between them keeps the same size.
                        val barModifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp))
                        // For example, with 3 of 12 apps done, the bar fills to 0.25. Before the
                        // first app is done, the bar animates without a fraction.
                        if (fraction != null) {
                            LinearProgressIndicator(
                                progress = { fraction },
                                modifier = barModifier,
                                color = Lp.cyan,
                                trackColor = Lp.cyan.copy(alpha = 0.2f),
                            )
                        } else {
                            LinearProgressIndicator(
                                modifier = barModifier,
                                color = Lp.cyan,
                                trackColor = Lp.cyan.copy(alpha = 0.2f),
                            )
                        }
                    } else {
                        Text(
                            // Falls back to the stage's static text while the hub has no note.
                            hub.stepNote.ifBlank { s.doing },
                            color = Lp.faint,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                } else if (s == RestoreStage.CONNECT && done && f.appsTotal > 0) {
                    // For example, with 12 apps the line reads "12 apps found", followed by " ·
                    // newest " and the first ten characters of newest when that value is not
                    // blank.
                    val extra = buildString {
                        append(plural(f.appsTotal, "app"))
                        append(" found")
                        if (f.newest.isNotBlank()) append(" · newest ").append(f.newest.take(10))
                    }
                    Text(
                        extra,
                        color = Lp.faint,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
    }
}

@Composable
private fun RestoredSheet(c: Controller, r: ServerRestore) {
    val h = c.serverRestore
    // Closing turns celebrate off and sets shownDone to this restore's id. The done restore
    // therefore still matches RestoreScreen's search, and the done page stays after the sheet. The
    // trailing Unit gives the lambda the type () -> Unit.
    val close = { h.celebrate = false; h.setShownDone(r.id); Unit }
    LpSheet(title = "${r.name} is back", subtitle = "Nice one!", onClose = close,
        icon = LpIcons.CheckCircle) {
        Fact(h.restoredWords(), LpIcons.CheckCircle, color = Lp.Green)
        Fact("The lost server is kept as ${r.oldName.ifBlank { "Old ${r.name}" }}", LpIcons.Clock)
        PillButton("Carry on", LpIcons.Check, onClick = close,
            modifier = Modifier.fillMaxWidth(), style = PillStyle.POSITIVE)
    }
}

/** The row on a server's page when that server can be restored or is being restored. */
@Composable
fun RestoreRowOnServer(c: Controller, s: Server) {
    val h = c.serverRestore
    // run is the hub's active restore, but only when it belongs to this server.
    val run = h.active()?.takeIf { it.lostId == s.id }
    // Nothing is drawn when this server has no restore running and the hub says it cannot be
    // restored.
    if (run == null && !h.canRestore(s)) return
    LpCard {
        EntryBox(selected = false, modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .clickable(role = Role.Button) {
                // With a restore running, a tap goes to that server's restore screen. Otherwise
                // the hub's open is called for the server.
                if (run != null) c.screen = Screen.RestoreServer(s.id) else h.open(s)
            }
        ) {
        if (run == null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Took a beating, that one?  ·  Could be fixed!",
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Lp.Text)
                    Text("Rebuild ${s.name} from its backups onto fresh homes.",
                        fontSize = 14.sp, color = Lp.TextDim)
                }
                androidx.compose.material3.Icon(
                    LpIcons.ChevronRight, null, tint = Lp.TextDim,
                    modifier = Modifier.size(20.dp))
            }
        } else {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The running line is the current stage's doing text followed by an ellipsis, or
                // "Finishing the restore…" when the stage is null.
                Text(phaseLine(h.stepOf(run)), fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold, color = Lp.Text, maxLines = 2)
                Text("Tap to see what it's up to.", fontSize = 14.sp, color = Lp.TextDim)
            }
        }
        }
    }
}

// Backup keys

/** The headline states for a server's backup keys. Shows nothing when there is nothing to say. */
@Composable
fun BackupKeysCard(c: Controller, s: Server) {
    val h = c.backupKeys
    // The card is skipped when the server has no key state or no words for it.
    val st = h.state[s.id] ?: return
    val w = h.words(s) ?: return
    val (headline, tone) = w
    StatusCard(
        tone = when (tone) { true -> Tone.GOOD; null -> Tone.PLAIN; else -> Tone.WARN },
        title = headline,
        line = when (st.kind) {
            // Each kind has its own second line, and any other kind reads "One moment".
            KeptState.Kind.KEPT -> "Copied ${Fmt.ago(st.at, c.p.now())}"
            KeptState.Kind.NEEDS_VAULT -> st.note
            KeptState.Kind.NOT_YET -> st.note.ifBlank { "They are copied by themselves." }
            KeptState.Kind.UNAVAILABLE -> st.note
            else -> "One moment"
        },
        icon = LpIcons.Key,
        infoTitle = "Backup keys",
        info = "The passwords that open ${s.name}'s backups are kept on ${s.name} " +
            "itself, and also inside the backups they unlock, so a lost server would lock " +
            "its own backups. ${Brand.name} keeps a second copy in LibreVault, which is " +
            "how a lost server can be restored from its backups without anything to type. " +
            "The copy is made by itself and refreshed when something changes.",
    ) {
        // The keep button appears only on a warning, and never when the vault must be opened
        // first.
        if (tone == false && st.kind != KeptState.Kind.NEEDS_VAULT)
            PillButton("Keep them now", LpIcons.Key, onClick = { h.keepNow(s) },
                modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                style = PillStyle.PRIMARY)
    }
}

// ── The wizard's own pieces ──

/** A page with nothing on it: a [title] and a line saying why. */
@Composable
private fun EmptyState(title: String, body: String) {
    Column(
        Modifier.fillMaxSize().padding(Spacing.pagePadding),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = Lp.strong)
        Spacer(Modifier.height(6.dp))
        Text(body, fontSize = Type.small, color = Lp.muted)
    }
}

/** The wizard bar's button styles. */
private enum class BtnStyle { Quiet }

/** A bar button: [text] after [icon]; a screen reader announces [text]. */
@Composable
private fun LpButton(text: String, icon: ImageVector, style: BtnStyle, onClick: () -> Unit, focusKey: String) {
    // Quiet maps to an outlined pill, and the semantics make the button's text its spoken
    // description.
    PillButton(text, icon, onClick, Modifier.semantics { contentDescription = text },
        if (style == BtnStyle.Quiet) PillStyle.OUTLINED else PillStyle.PRIMARY, compact = true)
}

/** A small round dot in [color]. */
@Composable
private fun LpStatusDot(color: Color, size: Dp) {
    // The clip happens before the background is drawn, so the colour fills only the circle.
    Box(Modifier.size(size).clip(CircleShape).background(color))
}

/** Text sizes and the style of a value to read out, for the screens that name them by size. */
internal object Type {
    val small = 13.sp
    val mini = 11.sp
    val value = TextStyle(fontSize = 15.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)
}

/**
 * These extensions reuse existing values: the inset equals pagePadding, the dot gap equals rowGap,
 * and green is Lp.green.
 */
private val Spacing.sectionInset: Dp get() = pagePadding
private val Spacing.statusDotGap: Dp get() = rowGap
private val Palette.Companion.green: Color get() = Lp.green

/** The line under "Where are they kept?" when the keys are kept. */
private fun wherePageBody(lost: Server): String =
    "LibreVault kept the backup keys of ${lost.name} and where its backups are. Pick the place to restore from."

/** What a running restore is doing now, as one line. */
private fun phaseLine(stage: RestoreStage?): String =
    stage?.let { it.doing + "\u2026" } ?: "Finishing the restore\u2026"

/** CONFIRM: the lost server, and whether the app does the restore itself or walks it by hand. */
@Composable
private fun ConfirmPage(
    scope: ColumnScope,
    controller: Controller,
    method: RestoreMethod,
    onToggleMethod: (RestoreMethod) -> Unit,
    onBack: () -> Unit,
    onNext: () -> Unit,
) {
    // The lost server may still be null here. Its title then reads "No server picked" and Next
    // stays disabled.
    val lost = controller.serverRestore.lostServer
    RestorePane(scope) {
        LpCard {
            CardTitle(LpIcons.server, lost?.name ?: "No server picked", "The server to restore")
        }
        LpCard {
            CardTitle(LpIcons.refresh, "How to restore it", "One server at a time")
            Column(Modifier.padding(top = Dim.headerGap), verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
                // Tapping a row reports its method upward; the wizard holds the choice, so it
                // lasts across Back and Next.
                ChoiceRow(LpIcons.refresh, "Restore it for me", "The app makes the new server and brings everything back",
                    selected = method == RestoreMethod.AUTO) { onToggleMethod(RestoreMethod.AUTO) }
                ChoiceRow(LpIcons.terminal, "I'll do it by hand", "The app marks the server and you follow the steps",
                    selected = method == RestoreMethod.MANUAL) { onToggleMethod(RestoreMethod.MANUAL) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PillButton("Back", LpIcons.arrowLeft, onBack, Modifier.weight(1f), PillStyle.OUTLINED)
            PillButton("Next", LpIcons.ArrowRight, onNext, Modifier.weight(1f), PillStyle.PRIMARY, enabled = lost != null)
        }
    }
}

/** ATTEMPT: the panic kit first, then the restore. */
@Composable
private fun AttemptPage(
    scope: ColumnScope,
    controller: Controller,
    method: RestoreMethod,
    kitReady: Boolean,
    onKitReadyChange: (Boolean) -> Unit,
    onBack: () -> Unit,
    onRestore: () -> Unit,
) {
    // The hub's message shows at the top, so a problem raised by beginAttempt or start is visible
    // on this page.
    val hub = controller.serverRestore
    RestorePane(scope) {
        hub.message.ifBlank { null }?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
        LpCard {
            CardTitle(LpIcons.key, "Before you start", "Don't panic: nothing is deleted")
            Column(Modifier.padding(top = Dim.headerGap)) {
                CheckRow(kitReady, "My panic kit is at hand",
                    "The backup password and where the backups are kept") { onKitReadyChange(it) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PillButton("Back", LpIcons.arrowLeft, onBack, Modifier.weight(1f), PillStyle.OUTLINED)
            // The label follows the method. The button needs the kit box ticked and the hub idle.
            PillButton(if (method == RestoreMethod.AUTO) "Restore" else "Mark it and go on", LpIcons.refresh,
                onRestore, Modifier.weight(1f), PillStyle.POSITIVE, enabled = kitReady && !hub.running)
        }
    }
}

/** RESULT: where the restore stands, and the way out. */
@Composable
private fun ResultPage(scope: ColumnScope, controller: Controller, onDone: () -> Unit) {
    // The title follows the hub's running flag. The subtitle shows stepNote, then the lost
    // server's name, then an empty string.
    val hub = controller.serverRestore
    RestorePane(scope) {
        hub.message.ifBlank { null }?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
        LpCard {
            CardTitle(LpIcons.refresh, if (hub.running) "Restoring\u2026" else "Restore handed on",
                hub.stepNote.ifBlank { hub.lostServer?.name ?: "" })
            // The loading line shows only while running, falling back to "Working…" when there is
            // no step note.
            if (hub.running) LoadingLine(hub.stepNote.ifBlank { "Working\u2026" })
        }
        // Done is always enabled, so the wizard can be left while a restore is still running.
        PillButton("Done", LpIcons.check, onDone, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
    }
}

/** The scrolling column each wizard page of the restore fills: the pane's spare height, page padding, card gaps. */
@Composable
private fun RestorePane(scope: ColumnScope, content: @Composable ColumnScope.() -> Unit) {
    // weight is a member of ColumnScope, so the caller's scope is entered to build the modifier.
    // This gives the pane the column's leftover height before scrolling and padding apply.
    Column(
        modifier = with(scope) { Modifier.weight(1f) }.verticalScroll(rememberPaneScroll())
            .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
        content = content,
    )
}
