/*
 * Shows a domain's DNS move to a new provider as a guided run of four steps, and the move's row in
 * a list. moveStep turns the stored move state, the domain's confirmed flag and its linked records
 * source into a step number from 1 to 5. moveStepLine, MoveRow and DomainMoveScreen all build on
 * that number. DomainMoveScreen starts the move once, then picks one card from the phase and step:
 * done, failed (or the needs-domain card), link, review, or moving. Buttons on those cards call
 * back into the controller's domains hub, and the screen recomposes from the changed entry in its
 * moves map. The screen's own hand-set flag reaches MovingStep as a callback and lifts step 3 to
 * 4.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.app.Screen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import org.zalvotix.admin.provider.ProviderCatalogue
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.model.plural
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.DomainsHub
import org.zalvotix.admin.app.UtcStamp
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.app.DomainRow
import org.zalvotix.admin.provider.ProviderJob
import androidx.compose.foundation.clickable
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily

/** Which step a move is on, counting from 1 so "Step 1 of 4" reads plainly.
 *
 *  Returns 1 when there is no move, and 5 once the move is done.
 *
 *  [handSet] counts the nameservers as set even when the registrar step is not marked done. */
fun moveStep(c: Controller, d: String, m: DnsMoveState?, handSet: Boolean = false): Int {
    // Steps run in the order link (1), check (2), move (3), catch up (4), done (5). The branches
    // below place each phase among them, and some phases use the confirmed flag or the linked
    // source to choose.
    val domains = c.domains
    if (m == null) return 1
    // A domain with no entry in moveConfirmed counts as not confirmed, just like one stored as
    // false.
    val linked = domains.moveConfirmed[d] == true
    // The when has no else branch, so it must cover every phase, and a new phase will not compile
    // until it is placed on a step here.
    return when (m.phase) {
        MovePhase.DONE -> 5
        MovePhase.NEEDS_LINK -> 1
        MovePhase.REVIEW -> 2
        // WORKING covers both the reading of the records and the copy itself. Example: with
        // moveConfirmed unset but the source linked for this host, the result is 2. With neither,
        // it is 1.
        MovePhase.WORKING -> when {
            linked -> 3
            domains.recordsSourceLinked(d, m.hostId) -> 2
            else -> 1
        }
        // A failure after the move was confirmed stays on step 3, so the strip does not fall back
        // to the link step.
        MovePhase.FAILED -> if (linked) 3 else 1
        MovePhase.CONFIRM_ORDER, MovePhase.NEEDS_COMPANY_PAGE -> 3
        MovePhase.SET_NAMESERVERS -> if (m.registrarDone || handSet) 4 else 3
    }
}

/** One line saying which step the move is on, or "Done". */
fun moveStepLine(c: Controller, m: DnsMoveState): String {
    // moveStep gives at most 5, and only for DONE, so "Done" stands for exactly that phase.
    val total = 4
    // handSet keeps its default of false here, so a list row reads from the stored state alone and
    // ignores a hand-set flag on an open screen.
    val n = moveStep(c, m.domain, m)
    if (n >= total + 1) return "Done"
    val label = when (n) {
        1 -> "Link the company that keeps the records"
        2 -> "Check the records"
        3 -> "Move"
        else -> "The internet catches up"
    }
    return "Step $n of $total · $label"
}

/** One move, as a row; shows nothing when the domain has no move. */
@Composable
fun MoveRow(c: Controller, d: String) {
    // The early return composes nothing, so a list can call this for every domain without checking
    // first.
    val m = c.domains.moves[d] ?: return
    val toName = c.providers.displayName(m.hostId)
    val done = m.phase == MovePhase.DONE
    PageRow(
        icon = if (done) LpIcons.checkCircle else LpIcons.bothWays,
        title = if (done) "$d moved to $toName" else "Moving $d to $toName",
        subtitle = if (done) "$toName answers for it now" else moveStepLine(c, m),
        tone = when {
            done -> TileTone.GREEN
            m.phase == MovePhase.FAILED -> TileTone.AMBER
            else -> TileTone.ORANGE
        },
        tappable = true,
        onClick = remember(c, d, m) {
            { c.go(Screen.DomainMove(d, m.hostId)) }
        },
    )
}

// ── DNS MOVE — guided transfer of authoritative DNS to a new provider. ─────────
// Begins the move when it opens. Progress and failure surface on this screen;
// on completion it goes back after a short pause. Back leaves the screen.
@Composable
fun DomainMoveScreen(c: Controller, d: String, toId: String) {
    val domains = c.domains
    // Read so the screen recomposes when stored secrets change.
    c.secretsRev
    val move = domains.moves[d]
    // The catalogue's name comes first. Ids the catalogue does not know fall back to the provider
    // store's display name.
    val toName = ProviderCatalogue.byId(toId)?.name ?: c.providers.displayName(toId)

    // Set once the user confirms the records were entered by hand; feeds the step calculation.
    val handAllChecked = remember(d) { mutableStateOf(false) }
    // The screen passes its hand-set flag, so its step can be one ahead of what moveStepLine shows
    // for the same move.
    val step = moveStep(c, d, move, handSet = handAllChecked.value)

    // Start the move once, unless this domain already has one or another move is running.
    LaunchedEffect(d) {
        // The effect runs again only when d changes, and it reads the map at that moment rather
        // than the captured move. runningMove() blocks a start while any domain is moving, not
        // only this one.
        if (domains.moves[d] == null && domains.runningMove() == null) domains.startMove(d, toId)
    }

    // Finished: linger on the success card, then go back. A move that was already
    // done when the screen opened does not trigger the automatic return.
    val done = remember(d) { move?.phase == MovePhase.DONE }
    if (move?.phase == MovePhase.DONE && !done) {
        // The effect enters composition once the phase turns DONE on this screen, and it is
        // cancelled if the phase changes again or the screen leaves composition.
        LaunchedEffect(d) {
            delay(6_000)
            // After the six-second wait it goes back only if the current screen is still a DNS
            // move screen.
            if (c.screen is Screen.DomainMove) {
                c.goBack()
            }
        }
    }

    Column(Modifier.fillMaxSize()) {
        Page {
            // Example: at step 3 the subtitle reads "d · Step 3 of 4". Steps 1 and 5 show the
            // domain alone.
            val subtitle = d + if (step in 2..4) " · Step $step of 4" else ""
            Header("Move DNS to $toName", subtitle, onBack = { c.goBack() })
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                // DONE and FAILED are checked before the step, because a failed move can sit on
                // step 1 or 3 and would otherwise show a step card.
                when {
                    move?.phase == MovePhase.DONE -> DoneCard(c, d, toName)
                    move?.phase == MovePhase.FAILED -> FailedCard(c, d, move!!, toId)
                    step == 1 -> {
                        StepsCard(c, d, move, toName, step)
                        LinkStep(c, d, move, toId)
                    }
                    // Step 2 comes only from a non-null move, because moveStep returns 1 for null,
                    // so the !! holds here and in the else branch.
                    step == 2 -> ReviewStep(c, d, move!!, toName)
                    else -> MovingStep(c, d, move!!, toName, step) {
                        handAllChecked.value = true
                    }
                }
            }
        }
    }
}

// Headers and the step cards.

/** True once a move has reached step three — any later state. Set optimistically by
 *  [onConfirmMove] so the strip updates the instant the button is pressed, not a line
 *  later when the store has recorded prewarp. The composable renders during the call,
 *  before the mutation takes effect, so reading the store alone always showed step two. */
private var movePhaseReached: Boolean
    get() = inward
    set(value) { inward = value }

/**
 * This is the backing value for movePhaseReached. It lives at file level, so it is one value for
 * the whole process, not one per screen.
 */
private var inward = false

// region:header
@Composable
private fun MoveHeader(controller: Controller, domain: String, state: DnsMoveState) {
    // The row is looked up once per controller and domain and kept across recompositions.
    val status = remember(controller, domain) { controller.domains.row(domain) }
    val phase = state.phase
    val to = toName(controller, domain, state)

    Column(verticalArrangement = Arrangement.spacedBy(Dim.headerGap)) {
        DomainHeader(domain = domain, status = status, primaryAction = ActionIntent.Details)

        // The company isn't named anywhere on this page. Without it you're just watching
        // a spinner.
        Text("Moving its DNS to $to.", color = StepPalette.muted)

        // Only failed and waiting-at-registrar phases get a tap, and the tap calls startMove again
        // with the same host.
        StatusBox(phase = phase, onTap = if (phase.tappable) ({ controller.domains.startMove(domain, state.hostId) }) else null) {
            GenericStateBox(phase = phase, domain = domain)
        }

        // The warning about switching by hand appears only while the move waits on the name
        // servers.
        if (phase == MovePhase.SET_NAMESERVERS) AdviceBox()
    }
}

/** The receiving provider's name, anywhere. Before one is chosen there isn't one — and
 *  this text is on Phase the whole time, so it holds a word rather than a provider id. */
private fun toName(c: Controller, d: String, m: DnsMoveState): String = m.toProvider
    ?.let(c.providers::displayName)
    ?: "the new provider"
// endregion:header

/** Phases where tapping the status looks again: a failed move and one waiting at the registrar. */
private val MovePhase.tappable: Boolean get() = this == MovePhase.FAILED || this == MovePhase.SET_NAMESERVERS

/** What a domain header's main button does. */
private enum class ActionIntent { Details }

/** The domain's name over where it was bought, and the button that opens its page. */
@Composable
private fun DomainHeader(domain: String, status: DomainRow?, primaryAction: ActionIntent) {
    // The controller comes from a composition local and may be missing. Then the Details chip
    // still shows, but its safe call does nothing.
    val c = LocalController.current
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(domain, color = Lp.strong, style = MaterialTheme.typography.titleMedium)
            status?.registrar?.let {
                // A registrar the seller lookup does not know is shown under its raw name.
                Text("Bought from ${sellerName(it) ?: it}", color = Lp.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        when (primaryAction) {
            ActionIntent.Details -> ActionChip("Details", LpIcons.arrowRight) { c?.domains?.open(domain) }
        }
    }
}

/** The move's state in a box that takes a tap when [onTap] is given. */
@Composable
private fun StatusBox(phase: MovePhase, onTap: (() -> Unit)?, content: @Composable () -> Unit) {
    // Only a failed move is highlighted. The click modifier and button role are added only when
    // there is a tap action, so other phases are plain boxes.
    EntryBox(
        highlighted = phase == MovePhase.FAILED,
        modifier = if (onTap != null) Modifier.clickable(role = Role.Button, onClick = onTap) else Modifier,
    ) { content() }
}

/** One plain line for the phase the move is in. */
@Composable
private fun GenericStateBox(phase: MovePhase, domain: String) {
    // Like moveStep, this when lists every phase with no else, so each new phase needs its own
    // line here.
    val line = when (phase) {
        MovePhase.REVIEW -> "Check the records of $domain before they are copied."
        MovePhase.WORKING -> "Working on $domain\u2026"
        MovePhase.CONFIRM_ORDER -> "One free order to confirm for $domain."
        MovePhase.SET_NAMESERVERS -> "Waiting for the name servers of $domain to change."
        MovePhase.DONE -> "$domain has moved."
        MovePhase.NEEDS_COMPANY_PAGE -> "$domain needs a step on the company's page."
        MovePhase.NEEDS_LINK -> "Link the company first."
        MovePhase.FAILED -> "The move of $domain stopped."
    }
    Text(line, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
}

/**
 * A copy source of "public" means the records were read from public DNS. It skips the provider
 * lookup and names the domain's answering company, then a generic phrase if the row has none.
 */
private fun fromName(c: Controller, d: String, m: DnsMoveState?): String =
    m?.copyFrom
        ?.takeIf { it != "public" }
        ?.let(c.providers::displayName)
        // No copy source means the public DNS was read. Say where those records
        // live — the company that answers when anything asks — not where you keep
        // the domain; the registrar is a different question
        ?: c.domains.row(d)?.answeredBy
        ?: "the company that keeps them"

// The seller's readable name when known, else the raw registrar.
private fun registrarName(c: Controller, d: String): String = c.domains.row(d)
    ?.registrar
    ?.let { sellerName(it) ?: it }
    ?: "your registrar"

// region:phase2
/**
 * The card listing the four steps of a move, with the current step on top.
 */
@Composable
private fun StepsCard(controller: Controller, domain: String, state: DnsMoveState?, to: String, step: Int) {
    // The source and registrar names are filled into the step texts below.
    val from = fromName(controller, domain, state)
    val reg = registrarName(controller, domain)
    LpCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The top mark gets the current step as both its own step and the current one.
            StepMark(step, step, active = true)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("Step $step of 4", color = Lp.strong, style = MaterialTheme.typography.titleMedium)
                Text(
                    "Nothing changes until you confirm in step 3",
                    color = Lp.muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.height(Dim.headerGap))
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            // The four titles match the labels in moveStepLine, with a line of detail under each.
            listOf(
                "Link $from" to "So every record can be read",
                "Check the records" to "The full list, before anything is copied",
                "Move" to "Copy to $to, then switch at $reg",
                "The internet catches up" to "A few hours · checked by itself",
            ).forEachIndexed { index, (title, body) ->
                EntryBox(emphasized = false) {
                    // Indexes run from 0 to 3, so the current step is compared as step - 1.
                    StepMark(index, step - 1, active = index == step - 1)
                    StepEntryContent(index, step - 1, title, body)
                }
            }
        }
    }
}
// endregion:phase2

@Composable
private fun DisplayProviderContent(
    providerId: String?,
    title: String,
    cacheKey: String,
    ctrl: Controller,
) {
    // A null provider id becomes an empty id for the lookup. The provider card appears only when
    // the catalogue finds an entry, and otherwise the title stands alone.
    Column {
        Text(title, color = StepPalette.strong, style = MaterialTheme.typography.titleMedium)
        // The provider card is shown only when the provider id is one the catalogue knows.
        ProviderCatalogue.byId(providerId.orEmpty())?.let { info ->
            Spacer(Modifier.height(Dim.headerGap))
            ProviderCard(ctrl, info, ProviderJob.DNS)
        }
    }
}

/** Where one step stands against the current one. */
private enum class StepState { Completed, Active, Upcoming }

/** A numbered circle in the given state, drawn by [StepMarkNumbered]. */
@Composable
private fun NumberedStepCircle(number: Int, state: StepState) = StepMarkNumbered(
    number,
    when (state) {
        // The state is turned into a second number that StepMarkNumbered compares with the first.
        // Completed gives number + 1 and draws a check, Active gives the same number and draws an
        // orange numeral, Upcoming gives number - 1 and draws a faint numeral. Example: 3 with
        // Upcoming becomes (3, 2).
        StepState.Completed -> number + 1
        StepState.Active -> number
        StepState.Upcoming -> number - 1
    },
)

/** One numbered circle. */
@Composable
private fun StepMark(step: Int, current: Int, active: Boolean) {
    // Completed is tested first, so active only counts for a step beyond the current one.
    val state =
        if (step <= current) StepState.Completed
        else if (active) StepState.Active
        else StepState.Upcoming
    // Steps are zero-based here and one-based on screen, so step 0 is drawn as 1.
    NumberedStepCircle(step + 1, state)
}

private enum class MoveAction { OpenConsent, ConfirmMove }

/** What the move needs next, which picks the button under the steps. */
private enum class Advice { CheckConnectivity, GrantCopyAccess, Retry }

/** A small text link under the confirm button that explains what the advice means. */
@Composable
private fun AdviceLinkButton(onClick: () -> Unit) {
    Text(
        "What happens next?", color = Lp.cyan, style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.clickable(role = Role.Button, onClick = onClick).padding(vertical = 6.dp),
    )
}

/**
 * Draws one button, chosen first by phase and then by advice. While busy, each button is disabled
 * and shows an "…ing" label.
 */
@Composable
private fun actionColumn(
    phase: MovePhase,
    advice: Advice?,
    consentReady: Boolean,
    busy: Boolean,
    startLabel: String,
    onConfirmMove: () -> Unit,
    onOpenConsent: () -> Unit,
    onTapState: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
        when (phase) {
            // In review, a null advice or Retry gets the start button with the caller's label.
            // Grant access also needs consentReady to be enabled.
            MovePhase.REVIEW -> when (advice) {
                Advice.CheckConnectivity -> FillButton(
                    if (busy) "Preparing…" else "Retry", onClick = onTapState, enabled = !busy
                )
                Advice.GrantCopyAccess -> FillButton(
                    if (busy) "Opening…" else "Grant copy access",
                    onClick = onOpenConsent, enabled = !busy && consentReady
                )
                else -> FillButton(
                    if (busy) "Starting…" else startLabel, onClick = onTapState, enabled = !busy
                )
            }
            MovePhase.CONFIRM_ORDER -> {
                FillButton(
                    if (busy) "Moving…" else "Confirm move",
                    onClick = onConfirmMove, enabled = !busy
                )
                // The link under the confirm button runs the same tap action as Retry.
                AdviceLinkButton { onTapState() }
            }
            else -> if (advice == Advice.Retry) {
                FillButton(
                    if (busy) "Preparing…" else "Retry",
                    onClick = onTapState, enabled = !busy
                )
            }
        }
    }
}

@Composable
private fun AdviceBox() {
    // The fill and border are the warning colour at 10% and 30% alpha, with the clip and border
    // sharing one 12 dp shape.
    Box(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .fillMaxWidth()
            .background(StepPalette.warning.copy(0.1f))
            .border(1.dp, StepPalette.warning.copy(0.3f), RoundedCornerShape(12.dp))
            .padding(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Warning, null, tint = StepPalette.warning, modifier = Modifier.size(20.dp))
            Spacer(Modifier.width(8.dp))
            Text(
                "You'll switch providers yourself. ${Brand.name} won't touch the DNS once you're past this step.",
                color = StepPalette.strong,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}

/** A step row's text: the first line bold, the others muted; a passed step is faded. */
@Composable
private fun EntryText(first: String, second: String, third: String?, passed: Boolean) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // Only the first two lines fade for a passed step. The optional third line always stays
        // muted.
        Text(first, color = if (passed) Lp.faint else Lp.strong, style = MaterialTheme.typography.bodyLarge)
        Text(second, color = if (passed) Lp.faint else Lp.muted, style = MaterialTheme.typography.bodySmall)
        third?.let { Text(it, color = Lp.muted, style = MaterialTheme.typography.bodySmall) }
    }
}

/**
 * The lp [Entry] row's body: a bold label + muted copy.
 */
@Composable
private fun StepEntryContent(index: Int, strip: Int, title: String, body: String) = when {
    // strip is the zero-based current step. Example: at step 3 the strip is 2, so rows 2 and 3 get
    // a "Step n of 4" heading, row 1 reads plain, and row 0 fades.
    strip <= index -> EntryText("Step ${index + 1} of 4", title, body, false)
    strip == index + 1 -> EntryText(title, body, null, false)
    else -> EntryText(title, body, null, true)
}

@Composable
private fun StepMarkNumbered(
  number: Int,
  step: Int,
  big: Boolean = false,
) {
  // Big marks are 40 dp and small ones 28 dp. Only the current mark turns into a rounded square
  // when big.
  val size = if (big) 40.dp else 28.dp
  when {
    // A higher step than the number means passed and gets a green check, an equal one means
    // current, and anything lower is a faint outlined numeral.
    step > number -> Box(
      Modifier.size(size).iconBoxFill(Lp.green, CircleShape),
      contentAlignment = Alignment.Center,
    ) {
      Icon(
        imageVector = LpIcons.check,
        contentDescription = "Done",
        modifier = Modifier.size(size * 0.6f),
        tint = chipInk(Lp.green, Look.palette),
      )
    }
    step == number -> Box(
      Modifier.size(size).iconBoxFill(Lp.orange, if (big) RoundedCornerShape(12.dp) else CircleShape),
      contentAlignment = Alignment.Center,
    ) {
      Text(
        number.toString(),
        color = chipInk(Lp.orange, Look.palette),
        style = chipText(if (big) 17.sp else 13.sp, FontWeight.Bold),
      )
    }
    else -> Box(
      Modifier
        .size(size)
        .clip(CircleShape)
        .pageBox(CircleShape),
      contentAlignment = Alignment.Center,
    ) {
      // The faint numeral stays at 13 sp even when the mark is big.
      Text(number.toString(), color = Lp.faint, style = chipText(13.sp, FontWeight.Bold))
    }
  }
}

@Composable
private fun LinkStep(controller: Controller, domain: String, state: DnsMoveState?, newRegistrarName: String) {
    // The link form appears only while the move needs a link and its source provider is known,
    // from the provider store or the catalogue. Everything else shows the loading line.
    val src = state?.takeIf { it.phase == MovePhase.NEEDS_LINK }
    val copyFrom = src?.copyFrom
    val info = copyFrom?.let { controller.providers.info(it) ?: ProviderCatalogue.byId(it) }
    if (src == null || copyFrom == null || info == null) {
        // The move's own message is used only while it is WORKING. Otherwise the generic text
        // appears, including when there is no move yet.
        PageLoading(state?.message?.takeIf { state.phase == MovePhase.WORKING }
            ?: "Looking at who keeps the records of $domain")
        return
    }
    // A new source starts from a fresh provider draft.
    val linkKey = remember(copyFrom) {
        controller.providers.draft.clear()
        controller.providers.phase = DraftPhase.EDITING
        controller.providers.message = ""
        copyFrom
    }
    // Without available secrets, a line is shown about the stored company key. The link card below
    // is still drawn.
    if (!controller.secretsAvailable) {
        LibreVaultLine(controller, "company key")
    }
    // A note stored for this source in the linking map is shown in its own card.
    controller.domains.linking[copyFrom]?.let { note ->
        LpCard {
            PageNote(LpIcons.Clock, note, Lp.Cyan)
        }
    }
    ProviderLinkCard(
        controller, info, linkKey,
        { controller.providers.phase = DraftPhase.EDITING },
        "Link ${info.name}",
        "${info.name} keeps the records today",
        LpIcons.Link,
    )
    val host = controller.domains.host(copyFrom)
    // The read button needs a known host for the source and no pending link note.
    if (host != null && controller.domains.linking[copyFrom] == null) {
        PillButton(
            "Read the records", LpIcons.ArrowRight,
            {
                // Zone ready means the records can be listed at once. Otherwise startMove runs the
                // read again for the same host.
                if (src.zoneReady) {
                    controller.domains.reviewRecords(domain, src.hostId)
                } else {
                    controller.domains.startMove(domain, src.hostId)
                }
            },
            Modifier.fillMaxWidth(),
            PillStyle.PRIMARY,
        )
    }
}

/** One record as a plain line: the name, then what a known TXT value is for,
 *  or the first value and how many more there are. */
internal fun recordLine(domain: String, r: RRset): String {
    // "@" is the bare domain, and other names go through Zone.fqdn with the domain.
    val name = if (r.name == "@") domain else Zone.fqdn(r.name, domain)
    // An empty value list gives an empty first value, so the line still renders.
    val first = r.values.firstOrNull().orEmpty().trim()
    // A TXT set is named by purpose when its first value matches one of the prefixes. The checks
    // run in order and the first match wins.
    if (r.type == "TXT") {
        val named = when {
            first.startsWith("") -> "mail rules (SPF)"
            first.startsWith("v=DMARC1") -> "mail policy (DMARC)"
            first.startsWith("v=DKIM1") -> "mail signature (DKIM)"
            first.startsWith("") -> "mail security (MTA-STS)"
            else -> null
        }
        if (named != null) return "$name$named"
    }
    // Example: three values give " +2" after the first one, while a single value adds nothing.
    val rest = if (r.values.size > 1) " +${r.values.size - 1}" else ""
    return "$name${first.trimEnd()}$rest"
}

@Composable
private fun ReviewStep(
    controller: Controller,
    domain: String,
    state: DnsMoveState,
    newRegistrarName: String,
) {
    val domains = controller.domains
    // Outside review, the state's message is shown as a loading line, so this card can be composed
    // a moment early without error.
    if (state.phase != MovePhase.REVIEW) {
        PageLoading(state.message)
        return
    }
    val confirmed = remember(domain) { mutableStateOf(false) }
    val gate = remember(domain) { mutableStateOf(false) }
    // Records read from public DNS get a warning tone, because records that public DNS does not
    // show are left out.
    val publicOnly = state.copyFrom == "public"
    val from = fromName(controller, domain, state)
    val count = state.records.size
    StatusCard(
        tone = if (publicOnly) Tone.WARN else Tone.GOOD,
        title = when {
            count == 0 -> "No records found"
            publicOnly -> "${plural(count, "record")} found in public DNS"
            else -> "${plural(count, "record")} found at $from"
        },
        line = when {
            count == 0 ->
                "There is nothing to copy."
            publicOnly ->
                "Records public DNS can't show are not included. " +
                "Check that nothing you use is missing."
            else ->
                "All of them will be copied to $newRegistrarName. " +
                "Mail, the website and every app name keep working."
        },
        icon = if (publicOnly) LpIcons.Alert else LpIcons.Check,
    ) {
        // The records to be copied; once they are checked, the move can be asked for.
        state.records.forEach { record ->
            PageNote(LpIcons.Check, recordLine(domain, record), Lp.Cyan)
        }
        // With no records there are no buttons, so an empty move cannot be asked for from this
        // card.
        if (count > 0) {
            PillButton(
                if (confirmed.value) "Records checked" else "I checked the records",
                LpIcons.Check,
                { confirmed.value = !confirmed.value },
                Modifier.fillMaxWidth(),
                PillStyle.PRIMARY,
            )
            // The move button appears only while the toggle is on. Pressing the toggle again hides
            // it.
            if (confirmed.value) {
                PillButton(
                    "Move $domain", LpIcons.BothWays,
                    { gate.value = true },
                    Modifier.fillMaxWidth(),
                    PillStyle.PRIMARY,
                )
            }
        }
    }
    if (gate.value) {
        // A registrar that can be switched for this host is named and told the new name servers.
        // When there is none, the sheet tells the user to set them by hand.
        val registrar = domains.switchableRegistrar(domain, state.hostId)
            ?.let { controller.providers.displayName(it) }
        // With zero records the sheet speaks of adding the domain instead of copying records.
        val copied = if (count == 0) "The domain is added at $newRegistrarName"
            else "The ${plural(count, "record")} " +
                (if (count == 1) "" else "are") + " copied to $newRegistrarName and checked there"
        val nameServers = if (registrar != null) {
            "Then $registrar is told to use $newRegistrarName's name servers. "
        } else {
            "Then you set $newRegistrarName's name servers where you bought $domain; this page shows them. "
        }
        // Yes closes the sheet before moveNow, so the sheet does not stay open while the state
        // changes.
        ConfirmSheet(
            title = "Move $domain$newRegistrarName?",
            line = "$copied. " + nameServers +
                "A backup of the old records is kept, and Undo puts everything back.",
            yes = "Move it",
            no = "Cancel",
            onYes = { gate.value = false; domains.moveNow(domain) },
            onNo = { gate.value = false },
            icon = LpIcons.BothWays,
        )
    }
}

// The card shown while a domain's DNS moves from one host to another.
@Composable
private fun MovingStep(
    c: Controller,
    d: String,
    m: DnsMoveState,
    to: String,
    step: Int,
    onHandSet: () -> Unit,
) {
    val hub: DomainsHub = c.domains
    val scope = rememberCoroutineScope()
    val clip = LocalClipboardManager.current
    val reg = registrarName(c, d)
    // SET_NAMESERVERS is the first phase after the copy, so it marks the records as copied.
    val copied = m.phase == MovePhase.SET_NAMESERVERS
    val switched = m.registrarDone
    // Step 4 is the wait for the new name servers to be picked up.
    val waiting = step == 4
    // Zero becomes null, so the tick falls back to "Records copied" instead of counting nothing.
    val count = m.records.size.takeIf { it > 0 }
    val title = when {
        waiting -> "Waiting for the internet"
        m.phase == MovePhase.CONFIRM_ORDER -> "One free order at $to"
        m.phase == MovePhase.NEEDS_COMPANY_PAGE -> "One step at $to"
        else -> "Moving to $to"
    }
    // The subtitle is chosen in order: waiting text, then any busy text, then the working message,
    // then the hand-set hint when the registrar can't be switched, then the message.
    val line = when {
        waiting -> "$to answers already. Most places switch within a few hours."
        m.busy.isNotEmpty() -> m.busy
        m.phase == MovePhase.WORKING -> m.message
        copied && !m.registrarCan -> "Set $to's name servers where you bought $d."
        else -> m.message
    }

    LpCard(highlight = true) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(40.dp).iconBoxFill(Lp.Orange, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // A spinner shows while busy, working or waiting. Otherwise the move icon shows.
                if (m.busy.isNotEmpty() || m.phase == MovePhase.WORKING || waiting) {
                    LoadingDot(size = 20.dp)
                } else {
                    Icon(
                        LpIcons.BothWays,
                        null,
                        Modifier.size(20.dp),
                        tint = chipInk(Lp.Orange, Look.palette),
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = Lp.Strong, style = MaterialTheme.typography.titleMedium)
                Text(line, color = Lp.Muted, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.height(Dim.headerGap))
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            // A move read from public DNS had no linked source, so the linked tick is left out.
            if (m.copyFrom != "public") {
                MoveTick(true, false, fromName(c, d, m) + " linked")
            }
            // The copy tick spins while the move works and the name-server phase has not yet been
            // reached.
            val copying = !copied && m.phase == MovePhase.WORKING
            val copiedText = count?.let { plural(it, "record") + " copied" } ?: "Records copied"
            // The backup line appears only once the copy is done.
            MoveTick(copied, copying, "$copiedText and checked at $to", if (copied) "Backup kept" else null)

            when (m.phase) {
                // An order waiting to be confirmed offers create and cancel, and each goes through
                // the hub for this domain.
                MovePhase.CONFIRM_ORDER -> {
                    Facts(
                        m.message +
                            " The basket was priced first and costs nothing. Nothing is ordered until you press the button.",
                    )
                    ButtonRow(
                        listOf(
                            Btn("Create it (free)", LpIcons.Check, PillStyle.POSITIVE, onClick = { hub.confirmOrder(d) }),
                            Btn("Not now", LpIcons.X, PillStyle.PRIMARY, onClick = { hub.cancelOrder(d) }),
                        ),
                    )
                }
                MovePhase.NEEDS_COMPANY_PAGE -> {
                    NoteLine(m.message, Lp.Amber, LpIcons.InfoCircle)
                    m.link?.let { link ->
                        PillButton(
                            "Open $to's page",
                            LpIcons.External,
                            { c.openUrl(link, true) },
                            Modifier.fillMaxWidth(),
                            PillStyle.PRIMARY,
                        )
                    }
                    // After the user acts on the company's page, this starts the move again with
                    // the same host.
                    PillButton(
                        "I've done it, continue",
                        LpIcons.Check,
                        { hub.startMove(d, m.hostId) },
                        Modifier.fillMaxWidth(),
                        PillStyle.POSITIVE,
                    )
                }
                else -> {}
            }

            // When the registrar can be switched, the switch is a tick and a button here. Its
            // message is marked as a problem while unswitched, unless it starts with "Put back".
            if (copied && m.registrarCan) {
                MoveTick(
                    switched,
                    m.busy.isNotEmpty(),
                    "Name servers switched at $reg",
                    if (!m.registrarMessage.isBlank() && !switched) m.registrarMessage else null,
                    !m.registrarMessage.isBlank() && !switched && !m.registrarMessage.startsWith("Put back"),
                )
                // The switch button hides while busy and once the switch is done.
                if (!switched && m.busy.isEmpty()) {
                    PillButton(
                        "Switch at $reg",
                        LpIcons.Bolt,
                        { hub.setAtNamecheap(d) },
                        Modifier.fillMaxWidth(),
                        PillStyle.POSITIVE,
                    )
                }
            }

            // The hand-set path hides during the wait, which shows its own ticks.
            if (copied && !m.registrarCan && !waiting) {
                MoveTick(
                    false,
                    false,
                    "Name servers set at $reg",
                    "Sign in there, find the name servers of $d (often under Nameservers), choose custom and enter these.",
                )
                if (m.nameservers.isEmpty()) {
                    NoteLine("$to has not given them yet. Check again in a moment.", Lp.Amber, LpIcons.Clock)
                }
                for (ns in m.nameservers) {
                    EntryBox(tight = false) {
                        Text(ns, color = Lp.Strong, style = MaterialTheme.typography.bodyMedium)
                        PillButton(
                            "Copy",
                            LpIcons.Copy,
                            {
                                // Each server is copied on its own, and the toast confirms the
                                // copy.
                                clip.setText(AnnotatedString(ns))
                                c.toast("Copied")
                            },
                            Modifier,
                            PillStyle.PRIMARY,
                        )
                    }
                }
                // onHandSet sets the screen's hand-set flag. moveStep then returns 4, so this card
                // switches to the waiting view.
                PillButton(
                    "I've set them",
                    LpIcons.Check,
                    onHandSet,
                    Modifier.fillMaxWidth(),
                    PillStyle.POSITIVE,
                    m.nameservers.isNotEmpty(),
                )
            }

            if (waiting) {
                if (!m.registrarCan) {
                    // On the hand path, reaching the wait means the user set the servers, so that
                    // tick shows as done.
                    MoveTick(true, false, "Name servers set at $reg")
                }
                MoveTick(
                    false,
                    true,
                    "The internet catches up",
                    "Checked " + plural(m.checks.coerceAtLeast(0), "time") +
                        (if (m.checkedAt > 0L) ", last at " + UtcStamp.stamp(m.checkedAt).takeLast(5) else "") +
                        " \u00b7 checked every minute",
                )
                // Undo is offered only when the registrar was switched by the app, not when the
                // servers were set by hand.
                val canUndo = m.registrarCan && switched
                ButtonRow(
                    listOfNotNull(
                        Btn(
                            "Check now",
                            LpIcons.Refresh,
                            PillStyle.PRIMARY,
                            m.busy.isEmpty(),
                            { scope.launch { hub.checkMove(d) } },
                        ),
                        if (canUndo) {
                            Btn(
                                "Undo the move",
                                LpIcons.ArrowLeft,
                                PillStyle.DANGER,
                                m.busy.isEmpty(),
                                { hub.undoAtNamecheap(d) },
                            )
                        } else {
                            // listOfNotNull drops the missing undo button, so the row shows only
                            // the check.
                            null
                        },
                    ),
                )
            }
        }
    }
}

@Composable
private fun MoveTick(done: Boolean, running: Boolean, title: String, line: String? = null, problem: Boolean = false) {
    EntryBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                // Done wins over running, and running over problem. With none of them, an empty
                // outlined circle is drawn.
                when {
                    done -> Box(Modifier.size(28.dp).iconBoxFill(Lp.green, CircleShape), contentAlignment = Alignment.Center) {
                        Icon(LpIcons.check, contentDescription = "Done", modifier = Modifier.size(16.dp), tint = chipInk(Lp.green, Look.palette))
                    }
                    running -> Box(Modifier.size(28.dp).iconBoxFill(Lp.orange, CircleShape), contentAlignment = Alignment.Center) {
                        LoadingDot(size = 16.dp)
                    }
                    problem -> Box(Modifier.size(28.dp).iconBoxFill(Lp.amber, CircleShape), contentAlignment = Alignment.Center) {
                        Icon(LpIcons.alert, contentDescription = "Needs a look", modifier = Modifier.size(16.dp), tint = chipInk(Lp.amber, Look.palette))
                    }
                    else -> Box(Modifier.size(28.dp).pageBox(CircleShape))
                }
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    color = if (done || running) Lp.ink else Lp.muted)
                if (!line.isNullOrBlank()) {
                    Text(line, style = MaterialTheme.typography.bodySmall,
                        color = if (problem) Lp.amber else Lp.faint)
                }
            }
        }
    }
}

// The "move completed" card, offering to turn on DNSSEC next.
@Composable
private fun DoneCard(controller: Controller, domain: String, toId: String) {
    // The screen passes the target's display name here, so both texts read as a name.
    PageState(
        LpIcons.check,
        "Moved to $toId",
        "$toId now answers for $domain. DNSSEC can be turned on next.",
        Lp.green,
        actions = {
        ButtonRow(
            listOf(
                Btn("Turn on DNSSEC", LpIcons.shield, PillStyle.POSITIVE) {
                    // This assigns the DNSSEC part of the domain as the current screen directly.
                    controller.screen = Screen.DomainPart(domain, "dnssec")
                },
                Btn("Back to the domain", LpIcons.arrowLeft, PillStyle.PRIMARY) { controller.goBack() },
            )
        )
    })
}

// The card shown when a move has stopped; offers to retry the move or go back.
@Composable
private fun FailedCard(controller: Controller, domain: String, move: DnsMoveState, toId: String) {
// A move that needs the domain renders its own inline form instead of the
// generic "try again" prompt.
    if (move.needsDomain) {
        // The provider's own reply is passed along, so the card can quote it.
        NeedsDomainCard(
            controller, domain, toId, move.said
        )
        return
    }
    PageState(
        LpIcons.warn, "The move stopped", move.message, Lp.red, actions = {
            ButtonRow(
            listOf(Btn(
                "Try again", LpIcons.refresh, PillStyle.PRIMARY, controller.domains.runningMove() == null
            ) {
                controller.domains.startMove(domain, toId)
            }, Btn("Back to the domain", LpIcons.arrowLeft, PillStyle.TONAL) { controller.goBack() })
        )
    })
}

/**
 * Shown when the target provider refused to add [domain] with the stored key. Offers two ways on:
 * add the domain by hand, or connect a key that may add domains.
 */
@Composable
private fun NeedsDomainCard(
    controller: Controller,
    domain: String,
    toId: String,
    reason: String = "",
) {
    // The catalogue name is used when known, and otherwise the provider store's display name.
    val who = ProviderCatalogue.byId(toId)?.name ?: controller.providers.displayName(toId)
    // Read so that a change to the stored secrets recomposes this card.
    controller.secretsRev
    // The token for this provider is read from stored secrets. It is null when nothing is stored.
    val key = controller.providers.stored(toId)?.get("token")
    // The token seen when the card was first shown for this domain.
    val firstSeen = remember(domain) { key }
    // Once a different token is stored and no move is running, start the move again.
    LaunchedEffect(key) {
        // On first composition the key equals firstSeen and nothing starts. Example: firstSeen
        // null, then a token is connected, so the key differs and the move restarts when no other
        // move runs.
        if (key != firstSeen && controller.domains.runningMove() == null) {
            controller.domains.startMove(domain, toId)
        }
    }
    StatusCard(
        Tone.WARN,
        "$who needs one more step",
        "$who would not add $domain with the key ${Brand.name} holds." +
            (if (reason.isNotBlank()) " $who said: \"${reason.trim().trimEnd('.')}\"." else "") +
            " Do one of these, then the move carries on.",
        LpIcons.warn,
        info = "$who only lets a key add domains when you allow it. You can add $domain yourself, once, or give ${Brand.name} a key that may. Nothing has changed at $who or at your registrar yet.",
        guide = "https://wiki.portal-docs.example/using/connect-desec/#if-the-move-stops-at-step-3",
    )
    EntryBox(highlighted = false) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Add $domain on $who yourself",
                Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
            )
            Tag("Recommended", Lp.green)
        }
        VSpace(8)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The four steps of the hand route, each with its own content below the title.
            NumberedStep("1", "Open $who and log in", null) { openAndLogInContent(who, toId, controller) }
            NumberedStep("2", "Press + (Add domain)", null) { Text("You'll find it where your domains are listed.", style = MaterialTheme.typography.bodyMedium) }
            NumberedStep("3", "Type $domain exactly", null) { Text("Do not add ${ownZone()}. That is your own.", style = MaterialTheme.typography.bodyMedium) }
            // The last step's button restarts the move once the domain exists at the provider.
            NumberedStep("4", "Come back and press Check again", null) { checkAgainContent(controller, domain, toId) }
        }
    }
    EntryBox(highlighted = false) {
        Text(
            "Use a key that can add domains",
            style = MaterialTheme.typography.bodyLarge.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
        )
        VSpace(8)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            NumberedStep("1", "At $who, open Token management", null) { openTokenManagementContent(who, toId, controller) }
            NumberedStep("2", "Create a token and tick Can create domains",
                "Leave any domain limit off, or it still can't add one.") {
                Text("Leave the domain field empty.", style = MaterialTheme.typography.bodyMedium)
            }
            NumberedStep("3", "Connect $who again with it", "The move carries on from here.") {
                // Reconnecting stores a new token, and the effect above then carries the move on.
                reconnectContent(controller, toId)
            }
        }
    }
    PillButton(
        "Back to the domain",
        LpIcons.arrowLeft,
        { controller.goBack() },
        Modifier.fillMaxWidth(),
        PillStyle.TONAL,
    )
}

/** The way to the provider's own site, to sign in there. */
@Composable
private fun openAndLogInContent(who: String, toId: String, controller: Controller) {
    // The catalogue's sign-up address is used as the site. Providers without one get a sign-in
    // hint instead.
    val site = ProviderCatalogue.byId(toId)?.signUpUrl
    if (site == null) {
        Text("Sign in to your $who account in the browser.", style = MaterialTheme.typography.bodyMedium)
    } else {
        ActionChip("Open $who", LpIcons.external, { controller.openUrl(site, app = false) })
    }
}

/** Checks the move again once the domain was added by hand. */
@Composable
private fun checkAgainContent(controller: Controller, domain: String, toId: String) {
    PillButton("Check again", LpIcons.refresh, {
        // It does nothing while any move is running, so a second press cannot start a second move.
        if (controller.domains.runningMove() == null) controller.domains.startMove(domain, toId)
    }, Modifier.fillMaxWidth(), PillStyle.TONAL)
}

/** Where the provider's keys are made: its own guide when it has one. */
@Composable
private fun openTokenManagementContent(who: String, toId: String, controller: Controller) {
    // A missing guide falls back to pointing at the account settings.
    val guide = ProviderCatalogue.byId(toId)?.guideUrl
    if (guide == null) {
        Text("It is in your $who account settings.", style = MaterialTheme.typography.bodyMedium)
    } else {
        ActionChip("$who's own guide", LpIcons.external, { controller.openUrl(guide, app = false) })
    }
}

/** Opens the provider's connect page, to paste the new key. */
@Composable
private fun reconnectContent(controller: Controller, toId: String) {
    // This opens the provider's own page in the controller, where the new key is entered.
    PillButton("Connect again", LpIcons.link, { controller.providers.open(toId) }, Modifier.fillMaxWidth(), PillStyle.FILLED)
}

/** The free name under dedyn.io that the company gives every account: not the domain to add. */
private fun ownZone(): String = "the name ending in .dedyn.io"

/**
 * The review step of a DNS move: the records that will be written (at most 30 listed),
 * a note about the local backup, and the button that writes them to the destination.
 */
@Composable
internal fun RecordsReview(c: Controller, d: String, m: DnsMoveState, destination: String) {
    // The record list and the write button both read from the same move state.
    val domains = c.domains
    Text(m.message, style = MaterialTheme.typography.bodyMedium, color = Lp.muted)
    VSpace(8)
    if (m.records.isEmpty()) {
        Text("The list is empty.", style = MaterialTheme.typography.bodySmall, color = Lp.faint)
    } else {
        InsetPanel {
            // At most 30 sets are listed. Example: 45 records show 30 rows, then "and 15 more".
            for (rset in m.records.take(30)) {
                Column(Modifier.padding(vertical = 2.dp)) {
                    // "@" stands for the bare domain itself.
                    val name = if (rset.name == "@") d else Zone.fqdn(rset.name, d)
                    Text(rset.type + "  " + name, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
                    Text(
                        rset.values.joinToString(", ").take(80),
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                        color = Lp.ink
                    )
                }
            }
            if (m.records.size > 30) {
                Text("and " + (m.records.size - 30) + " more", style = MaterialTheme.typography.bodySmall,
                    color = Lp.faint)
            }
        }
    }
    VSpace(10)
    Text("A backup of what is there is kept on this device first. Nothing is deleted.",
        style = MaterialTheme.typography.bodySmall, color = Lp.faint)
    VSpace(10)
    PillButton("Write these to " + destination, LpIcons.check, {
        // The write goes through confirmCopy with true for this domain.
        domains.confirmCopy(d, true)
    }, modifier = Modifier.fillMaxWidth(), style = PillStyle.FILLED)
}
