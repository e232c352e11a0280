package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.GroupView
import org.zalvotix.admin.app.MoveTone
import org.zalvotix.admin.app.ProcState
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.ServerMoveHub
import org.zalvotix.admin.app.StepView
import org.zalvotix.admin.app.bytesWords
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.model.plural
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.text.font.FontFamily
import org.zalvotix.admin.app.ManualCmd
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.DropdownMenuItem

/** The colour a step's state shows in. An exhaustive `when`, so giving
 * [ProcState] a new state is a compile error rather than a silent grey. */
private fun stateTone(s: ProcState): MoveTone = when (s) {
  ProcState.DONE -> MoveTone.GREEN
  ProcState.FAILED -> MoveTone.RED
  ProcState.NEEDS_YOU, ProcState.BY_HAND -> MoveTone.AMBER
  ProcState.RUNNING, ProcState.WAITING -> MoveTone.GREY
}

private fun procModeIcon(m: StepMode): ImageVector = when (m) {
  StepMode.AUTO -> LpIcons.refresh
  StepMode.CHECK -> LpIcons.eye
  StepMode.MANUAL -> LpIcons.edit
}

private fun procModeWords(m: StepMode): String = when (m) {
  StepMode.AUTO -> "Automatic"
  StepMode.CHECK -> "Check only"
  StepMode.MANUAL -> "I'll do it myself"
}

private fun procModeLine(m: StepMode): String = when (m) {
  StepMode.AUTO -> "${Brand.name} runs it and watches"
  StepMode.CHECK -> "Looks, changes nothing"
  StepMode.MANUAL -> "You run the command, ${Brand.name} checks it"
}

/**
 * What the running step is doing now, in words the person can read:
 * the app and byte tally on the steps that move apps, else the hub's
 * note. `null` while the step has nothing to show.
 */
private fun detailLine(
  hub: ServerMoveHub,
  move: ServerMove,
  v: StepView,
): String? {
  // The bytes and the apps only mean something on the steps that move apps.
  if (v.step.id == "live" || v.step.id == "final" || v.step.id == "apply") {
    val total = move.appsTotal
    // Capped at the total, so an overshooting done count never reads "11 of 10 apps".
    val apps = if (total > 0) "${move.appsDone.coerceAtMost(total)} of $total apps" else null
    val bytes = when {
      apps == null -> null
      // No byte count on the apply, nor before there is a total.
      v.step.id == "apply" || move.bytesTotal <= 0 -> ""
      else -> " · ${bytesWords(move.bytesDone)} of ${bytesWords(move.bytesTotal)}"
    }
    // With no app total, nothing is said about apps and the hub's note is used instead.
    if (apps != null) return apps + bytes
  }
  // A blank note gives null, so the caller shows the step count alone.
  return hub.stepNote.takeIf { it.isNotBlank() }
}

/**
 * The move as cards: what is happening now, then the steps in their
 * groups.
 */
@Composable
fun ColumnScope.ProcessCards(c: Controller, m: ServerMove) {
  val hub = c.serverMove
  val view = hub.view(m)
  // The step whose sheet is open.
  var detail by remember { mutableStateOf<String?>(hub.shownStep) }
  val current = view.current
  // This is true only while the hub runs and the move itself says it is running. The progress bar,
  // the pause button and the detail line depend on it.
  val attached = hub.running && m.state == "running"

  // What the move is doing right now, in human words.
  if (m.state == "running" && current != null) {
    // A step is waiting for the person: say which one.
    val stopped = !attached &&
        (current.state == ProcState.NEEDS_YOU || current.state == ProcState.BY_HAND)
    val line = when {
      view.paused && !attached ->
        "Step ${view.position} of ${view.total} · Paused"
      else -> {
        // The detail shows only while attached, otherwise the line is just the position, e.g.
        // "Step 4 of 9".
        val more = detailLine(hub, m, current)?.takeIf { attached }
        "Step ${view.position} of ${view.total}${if (more != null) " · $more" else ""}"
      }
    }
    StatusCard(
      tone = if (stopped) Tone.WARN else Tone.PLAIN,
      title = current.step.title,
      line = line,
      icon = if (attached) LpIcons.refresh else if (stopped) LpIcons.alert else LpIcons.clock,
      infoTitle = "The steps",
      info = "A move is a list of steps. Each one checks itself. Tap a step to run it by itself, only check it, or do it yourself.",
    ) {
      when {
        attached -> {
          // With no fraction, no bar is drawn.
          hub.fraction(m)?.let { value ->
            // The progress under the card.
            LinearProgressIndicator(
              progress = { value },
              modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
              color = Lp.cyan,
              trackColor = Lp.cyan.copy(alpha = 0.20f),
            )
          }
          // Hidden once a pause has been asked for, so it cannot be asked twice.
          if (!view.paused) {
            PillButton(
              "Pause after this step", LpIcons.pause, { hub.pause(m.id) },
              Modifier.fillMaxWidth(), PillStyle.OUTLINED,
            )
          }
        }
        hub.running -> Unit // a step runs itself; there is nothing to start
        else -> PillButton(
          "Continue", LpIcons.arrowRight, { hub.continueRun(m.id) },
          Modifier.fillMaxWidth(), PillStyle.PRIMARY,
          // A step that still needs the person's ok cannot be continued.
          enabled = !hub.needsOk(m, current.step),
        )
      }
    }
  }

  for (group in view.groups) {
    ProcessGroupBox(
      hub = hub,
      move = m,
      view = group,
      working = attached,
      onOpen = { detail = it },
    )
  }

  // An id that no longer matches any step opens nothing, though it stays set.
  detail?.let { id ->
    view.all.firstOrNull { it.step.id == id }?.let { v ->
      StepSheet(c, m, v) { detail = null }
    }
  }
}

/** The icon that names each card, so the card says what it holds without
 * being read. */
private fun groupIcon(title: String): ImageVector = when (title) {
  "Prepare the new server" -> LpIcons.server
  "Switch" -> LpIcons.globe
  "Confirm" -> LpIcons.check
  else -> LpIcons.bothWays
}

/**
 * One group as one box: the steps that belong together under a title,
 * the person's place on the right.
 *
 * A finished group of more than three steps shows only its last two;
 * a tap shows the rest.
 */
@Composable
private fun ProcessGroupBox(
  hub: ServerMoveHub,
  move: ServerMove,
  view: GroupView,
  working: Boolean,
  onOpen: (step: String) -> Unit,
) {
  // Whether the person asked to see every step of a finished group.
  var all by remember(view.title) { mutableStateOf(false) }
  // A group of 5 finished steps shows its last 2 and "+ 3 more". A group of 3 or fewer always
  // shows in full.
  val finished = view.done == view.steps.size
  val shown = if (!finished || all || view.steps.size <= 3) view.steps
  else view.steps.takeLast(2)
  val current = view.current

  LpCard {
    CardTitle(groupIcon(view.title), view.title, null) {
      groupRight(
        when {
          finished -> "${view.done} of ${view.steps.size} done"
          // `&&` binds tighter than `||`: the count of steps shows when there is no current step,
          // or when nothing is done and the current step is at or before the group's first. For a
          // group of steps 4 to 6 with none done and step 2 current, it reads "3 steps".
          current == null || view.done <= 0 &&
            current.number <= view.steps.first().number ->
            plural(view.steps.size, "step")
          else ->
            "Step ${view.steps.indexOf(current) + 1} of ${view.steps.size}"
        },
      )
    }
    Column(
      Modifier.padding(top = Dim.headerGap),
      verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
    ) {
      for (v in shown) {
        StepRow(hub, v, working = working && v.state == ProcState.RUNNING) {
          onOpen(v.step.id)
        }
      }
      if (shown.size < view.steps.size) {
        // Tapping shows the steps that were folded away.
        EntryBox(
          false,
          Modifier
            .clip(RoundedCornerShape(14.dp))
            .clickable(role = Role.Button) { all = true },
          false,
        ) {
          Text("+ ${view.steps.size - shown.size} more", style = MaterialTheme.typography.bodySmall, color = Lp.muted)
        }
      }
    }
  }
}

/**
 * One step, one row. Tapping it opens the sheet with its detail, its
 * chooser and the command.
 *
 * [working] is true while this row is the step that runs.
 */
@Composable
private fun StepRow(
  hub: ServerMoveHub,
  view: StepView,
  working: Boolean,
  onClick: () -> Unit,
) {
  EntryBox(
    false,
    Modifier
      .clip(RoundedCornerShape(14.dp))
      .clickable(role = Role.Button, onClick = onClick),
    false,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      StepMark(
        tone = stateTone(view.state),
        number = view.number.takeIf { view.state == ProcState.WAITING || view.state == ProcState.RUNNING },
        busy = working,
      )
      Spacer(Modifier.width(12.dp))
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
        Text(
          view.step.title,
          style = MaterialTheme.typography.bodyLarge.copy(
            color = if (view.state == ProcState.WAITING) Lp.muted else Lp.strong,
            fontWeight = if (view.state == ProcState.WAITING) FontWeight.Normal else FontWeight.SemiBold,
          ),
        )
        // A blank line falls back to the mode's words, except on automatic steps, which then show
        // no second line.
        val line = view.line.ifBlank { if (view.mode != StepMode.AUTO) procModeWords(view.mode) else "" }
        if (line.isNotBlank()) {
          Text(
            line,
            style = MaterialTheme.typography.bodySmall,
            color = if (view.state == ProcState.FAILED) Lp.red else Lp.faint,
            maxLines = 3,
            overflow = TextOverflow.Ellipsis,
          )
        }
        // `toList` takes a snapshot of the trail for this composition.
        if (working) SubSteps(hub.stepTrail.toList())
      }
      Spacer(Modifier.width(8.dp))
      Text(
        if (view.state == ProcState.DONE && view.mode == StepMode.MANUAL) "By hand" else view.state.words,
        style = MaterialTheme.typography.labelMedium,
        color = when (view.state) {
          ProcState.DONE -> Lp.green
          ProcState.FAILED -> Lp.red
          ProcState.NEEDS_YOU, ProcState.BY_HAND -> Lp.amber
          else -> Lp.muted
        },
      )
    }
  }
}

/**
 * Where the running step has got to: the last lines of its trail, the
 * newest marked. Four at the most; older lines are counted.
 */
@Composable
private fun SubSteps(lines: List<String>) {
  if (lines.isEmpty()) return
  // With 7 lines it shows "3 earlier" and the last 4, the newest with the arrow.
  val shown = lines.takeLast(4)
  Column(Modifier.padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
    if (lines.size > shown.size) {
      // The older lines, as a count.
      Text("${lines.size - shown.size} earlier", style = MaterialTheme.typography.bodySmall, color = Lp.faint)
    }
    shown.forEachIndexed { i, line ->
      val now = i == shown.lastIndex
      Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
          if (now) LpIcons.arrowRight else LpIcons.check,
          null,
          Modifier.size(14.dp),
          tint = if (now) Lp.cyan else Lp.green,
        )
        Spacer(Modifier.width(6.dp))
        Text(
          line,
          style = MaterialTheme.typography.bodySmall,
          color = if (now) Lp.strong else Lp.faint,
          maxLines = 1,
          overflow = TextOverflow.Ellipsis,
        )
      }
    }
  }
}

/**
 * What one step shows: what it does, its state and reason as plain
 * words, the way a person does the step, and the buttons that do it.
 */
@Composable
private fun StepSheet(controller: Controller, move: ServerMove, view: StepView, onClose: () -> Unit) {
  val hub = controller.serverMove
  val step = view.step
  val clip = LocalClipboardManager.current

  // Fetch the script once, if its hash is not known yet.
  if (step.id == "encrypt") LaunchedEffect(move.id) {
    // A failed fetch is swallowed so the sheet still opens; the effect runs once per move while
    // this sheet is open.
    if (controller.wizard.scriptSha == null) runCatching { controller.wizard.fetchScript() }
  }

  val manual = step.manualCmd(move)
  // The confirm prompts, and the rescue password as it is typed.
  var askRun by remember { mutableStateOf(false) }
  var askErase by remember { mutableStateOf(false) }
  var rescuePw by remember { mutableStateOf("") }
  val done = view.state == ProcState.DONE
  val options = buildList {
    add(StepMode.AUTO)
    add(StepMode.CHECK)
    // Manual is offered only when the step has a command a person can run.
    if (manual != null) add(StepMode.MANUAL)
  }
  // What replaces the buttons below the card, when one thing does.
  val needsDisk = step.id == "rescue" && view.state == ProcState.NEEDS_YOU &&
    view.line == "Needs the rescue password. Your hosting company has just emailed it to you, or a link that shows it."
  val needsReboot = step.id == "encrypt" && view.state == ProcState.NEEDS_YOU &&
    view.line == "The disks are already encrypted, but the set-up did not finish"
  val diskWaiting = step.id == "unlock" && view.state == ProcState.NEEDS_YOU &&
    view.line == "Needs the disk password, typed once"
  val recipient = controller.servers.firstOrNull { it.id == move.bId }

  LpSheet(
    title = step.title,
    subtitle = "Step ${view.number} · ${view.state.words}",
    onClose = onClose,
    icon = LpIcons.bothWays,
    actions = if (!((done && !step.rerunnable && !step.unfinished(move)) || needsDisk || needsReboot)) {
      {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
          when {
            // This branch also matches a finished manual step, which then gets no button, so
            // "Check now" below is not shown for it.
            view.mode == StepMode.MANUAL && manual != null ->
              if (!done) PillButton(
                "I've done it, check now", LpIcons.check, { hub.checkNow(move.id, step.id) },
                Modifier.fillMaxWidth(), PillStyle.POSITIVE, busy = hub.running,
              )
            !done && view.mode != StepMode.AUTO -> PillButton(
              "Check now", LpIcons.check, { hub.checkNow(move.id, step.id) },
              Modifier.fillMaxWidth(), PillStyle.PRIMARY, busy = hub.running,
            )
          }
          // Not on the disk-password step, where the unlock card answers.
          if (!done && view.mode == StepMode.AUTO && view.state != ProcState.RUNNING && !diskWaiting) PillButton(
            if (step.destructive) "Run it now" else "Run now", LpIcons.arrowRight,
            {
              // Any step that is risky in one of these ways goes through the confirm sheet first.
              // The confirm runs it with the flag set to true.
              if (step.destructive || step.oneWay || step.erases || step.asksFirst) askRun = true
              else hub.runAgain(move.id, step.id)
            },
            Modifier.fillMaxWidth(), PillStyle.PRIMARY, busy = hub.running,
          )
          // A finished step that may run again, or that left work undone.
          if (done && (step.rerunnable || step.unfinished(move))) PillButton(
            if (step.unfinished(move)) "Try the rest again" else "Run again", LpIcons.refresh,
            {
              if (step.destructive || step.oneWay || step.erases || step.asksFirst) askRun = true
              else hub.runAgain(move.id, step.id, step.oneWay || step.destructive)
            },
            Modifier.fillMaxWidth(), PillStyle.OUTLINED, busy = hub.running,
          )
        }
      }
    } else null,
  ) {
    Fact(step.does, LpIcons.infoCircle)

    // The step's own line, unless a panel below says it.
    view.line.takeIf {
      // Hidden where the password panels say it; on the unfinished encryption the line stays, in
      // amber.
      it.isNotBlank() && !needsDisk && !diskWaiting
    }?.let { note ->
      NoteLine(
        note,
        when {
          view.state == ProcState.FAILED -> Lp.red
          needsReboot -> Lp.amber
          else -> Lp.muted
        },
        when {
          view.state == ProcState.FAILED -> LpIcons.warn
          needsReboot -> LpIcons.alert
          else -> LpIcons.infoCircle
        },
      )
    }

    // How the step runs.
    if (!done || step.rerunnable || step.unfinished(move) || step.manualCmd(move) != null) {
      SelectField(
        label = "How this step runs",
        options = options.map {
          PickOption(it, procModeWords(it), procModeIcon(it), procModeLine(it))
        },
        value = view.mode,
        onChange = { hub.setStepMode(move.id, step.id, it) },
      )
    }
    // The disk chooser, on the step that sets up the disks.
    if (step.id == "disks") DiskChoice(controller, move)

    // The rescue password, typed here and handed straight to the hub.
    if (needsDisk) {
      Fact(
        "Your hosting company emailed it when rescue mode started.",
        LpIcons.infoCircle,
      )
      hub.rescuePwError[move.id]?.let {
        NoteLine(it, Lp.amber, LpIcons.alert)
      }
      LpField(
        "",
        rescuePw,
        { rescuePw = it },
        obscured = true,
        placeholder = "Rescue password",
        leadingIcon = LpIcons.lock,
      )
      PillButton(
        "Use this password", LpIcons.check,
        {
          // The typed text is copied out and the field emptied before the hand-off, so the
          // password does not stay in this sheet's state after it is sent.
          val pw = rescuePw.toCharArray()
          rescuePw = ""
          hub.submitRescuePassword(move.id, pw)
        },
        Modifier.fillMaxWidth(), PillStyle.POSITIVE, busy = hub.running,
        enabled = rescuePw.isNotBlank(),
      )
    }

    // The disk password is typed on the unlock card, shown here for the
    // new server once its panel is open.
    if (diskWaiting && recipient != null) {
      // Runs once per move while the disk password is awaited.
      LaunchedEffect(move.id) {
        unlockEffect(controller, recipient)
      }
      // The unlock panel may be open for another server; it shows here only when it belongs to the
      // new one.
      controller.unlockPanel.takeIf { it?.serverId == recipient.id }?.let {
        UnlockCard(controller, recipient, it)
      }
    }
    // A failed unlock: offer the unlock card.
    if (step.id == "unlock" && view.state == ProcState.FAILED) PillButton(
      "Open the unlock card", LpIcons.lock,
      { onClose(); hub.openUnlockCard(move.id) },
      Modifier.fillMaxWidth(), PillStyle.OUTLINED,
    )

    // Encrypted disks whose set-up did not finish: erase and start again,
    // or finish it by hand.
    if (needsReboot) {
      // Both choices are off while the hub runs, so erasing cannot start mid-step.
      PillButton(
        "Start again and erase",
        LpIcons.trash,
        { askErase = true },
        Modifier.fillMaxWidth(),
        PillStyle.DANGER,
        enabled = !hub.running,
      )
      PillButton(
        "I'll finish it myself",
        LpIcons.edit,
        { hub.finishByHand(move.id) },
        Modifier.fillMaxWidth(),
        PillStyle.OUTLINED,
        enabled = !hub.running,
      )
    }

    if (view.mode == StepMode.MANUAL && manual != null) {
      val box = controller.servers.firstOrNull {
        // `onNew` picks the new server (`bId`), else the old one (`aId`).
        it.id == if (manual.onNew) move.bId else move.aId
      }
      if (manual.intro.isNotBlank()) Fact(manual.intro, LpIcons.infoCircle)
      // Where the command runs, and the command.
      if (manual.command.isNotBlank()) EntryBox(false, Modifier, false) { manualCommandBox(box, manual) }
      if (manual.command.isNotBlank()) PillButton(
        "Copy", LpIcons.copy,
        {
          // Only the command is copied, not the intro.
          clip.setText(AnnotatedString(manual.command))
          controller.say("Copied the command.")
        },
        Modifier.fillMaxWidth(), PillStyle.OUTLINED,
      )
      // Offered only where the device has a terminal and the server can be reached by ssh.
      if (box != null && controller.p.device.canTerminal && controller.hasSsh(box)) PillButton(
        "Open a terminal here", LpIcons.terminal,
        { onClose(); controller.ssh(box) },
        Modifier.fillMaxWidth(), PillStyle.OUTLINED,
      )
    }

    // What the hub says back, as words.
    hub.message.takeIf { it.isNotBlank() }?.let {
      NoteLine(it, Lp.red, LpIcons.warn)
    }
  }

  if (askRun) ConfirmSheet(
    "${step.title}?",
    step.confirmText(move)
      ?: if (step.destructive) "${step.does} Your apps may stop for a few minutes. Nothing here can be undone."
      else "${step.does} It cannot be undone.",
    "Yes, run it", "Not yet",
    { askRun = false; hub.runAgain(move.id, step.id, true); onClose() },
    { askRun = false },
    icon = LpIcons.alert,
  )

  if (askErase) ConfirmSheet(
    title = "Erase ${recipient?.name ?: "the machine"}?",
    line = "${recipient?.name ?: "The machine"} is erased and encrypted again. Everything on it is lost.",
    yes = "Yes, erase it",
    no = "Not yet",
    onYes = { askErase = false; hub.eraseAgain(move.id); onClose() },
    onNo = { askErase = false },
    danger = true,
    icon = LpIcons.alert,
  )
}

/**
 * How the new server uses its two disks.
 *
 * The machine is asked whether it can mirror; until it can, a box below
 * the choice says so.
 */
@Composable
private fun DiskChoice(controller: Controller, move: ServerMove) {
  val hub = controller.serverMove
  // One call against the machine while the sheet is open, and only when
  // there can be a second disk.
  LaunchedEffect(move.id) {
    // It asks about mirroring only when a second disk is named.
    if (move.diskDev2.isNotBlank()) hub.prep.learnMirror()
  }
  // With no choices there is nothing to pick, so the whole block is left out.
  val choices = hub.prep.diskChoices(move) ?: return
  // The plan as it will run, given what the machine reported.
  val plan = hub.prep.effectivePlan(move, hub.mirrorCapable == true)
  SelectField(
    label = "The two disks",
    options = choices.map { (id, name) ->
      PickOption(id, name, if (id == "mirror") LpIcons.copy else LpIcons.server)
    },
    value = plan,
    onChange = { hub.setDiskPlan(move.id, it) },
  )
  // Said while the machine has not reported that it can mirror.
  if (hub.mirrorCapable != true) EntryBox(false, Modifier, false) {
    Text(
      "A data disk will join the set-up",
      color = Lp.cyan,
      style = MaterialTheme.typography.bodyMedium,
    )
    Text(
      "It is blank when it arrives, and the new server finds it and " +
        "puts it to work. If it has been in an old machine, take it " +
        "out of that machine first.",
      style = MaterialTheme.typography.bodySmall,
      color = Lp.muted,
    )
  }
}

/**
 * One card for a server's running move: where it goes, the step it is
 * on, and a way to open it.
 */
@Composable
fun ProcessLine(c: Controller, s: Server) {
  // A server in recovery shows its recovery card instead.
  if (c.recovery.isOpen(s)) {
    // The recovery card takes the whole slot; no move card shows beside it.
    RecoverCard(c, s)
    return
  }

  val hub = c.serverMove
  val move = hub.liveFor(s.id) ?: return
  val view = hub.view(move)
  // It shows nothing without a live move or a current step.
  val current = view.current ?: return
  // The shown server is the old one (`aId`), so its card reads "Moving to" the new one, and the
  // reverse on the new server's card.
  val incoming = move.aId == s.id
  val them = c.servers.firstOrNull {
    it.id == if (incoming) move.bId else move.aId
  }?.name ?: if (incoming) "a new server" else "the old server"

  StatusCard(
    tone = when {
      // A failed move is shown as bad even if its current step is not.
      move.state == "failed" || current.state == ProcState.FAILED -> Tone.BAD
      current.state == ProcState.NEEDS_YOU || current.state == ProcState.BY_HAND -> Tone.WARN
      else -> Tone.PLAIN
    },
    title = "${if (incoming) "Moving to " else "Moving from "}$them",
    line = "Step ${view.position} of ${view.total} · ${current.step.title}",
    icon = LpIcons.bothWays,
    action = {
      PillButton(
        "Open", LpIcons.arrowRight, { c.setScreen(Screen.MoveServer(move.aId)) },
        Modifier, PillStyle.PRIMARY, true, true,
      )
    },
  )
}

/** The count at the end of a group's title. */
@Composable
private fun groupRight(text: String) {
  Text(text, color = Lp.faint, style = MaterialTheme.typography.labelMedium)
}

/** A field that picks one of [options]: [label] over the picked one, the list dropping down on a tap. */
@Composable
private fun <T> SelectField(label: String, options: List<PickOption<T>>, value: T, onChange: (T) -> Unit) {
  var open by remember { mutableStateOf(false) }
  val picked = options.firstOrNull { it.value == value }
  Column {
    Text(label, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
    Box {
      Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Skin.field)
          .clickable(role = Role.Button) { open = true }.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        picked?.let { Icon(it.icon, null, Modifier.size(18.dp), tint = Lp.cyan); Spacer(Modifier.width(10.dp)) }
        Text(picked?.label ?: "Pick one", Modifier.weight(1f), color = Lp.strong, style = MaterialTheme.typography.bodyMedium)
        Icon(LpIcons.chevronDown, null, Modifier.size(16.dp), tint = Lp.faint)
      }
      LpDropdownMenu(open, { open = false }) {
        options.forEach { o ->
          DropdownMenuItem(
            text = {
              Column {
                Text(o.label, color = Lp.strong, style = MaterialTheme.typography.bodyMedium)
                o.line?.let { Text(it, color = Lp.faint, style = MaterialTheme.typography.bodySmall) }
              }
            },
            leadingIcon = { Icon(o.icon, null, Modifier.size(18.dp), tint = if (o.value == value) Lp.cyan else Lp.muted) },
            onClick = { open = false; onChange(o.value) },
          )
        }
      }
    }
  }
}

/** Opens the unlock card of [recipient], where the disk password is typed. */
private fun unlockEffect(controller: Controller, recipient: Server) {
  controller.openUnlock(recipient)
}

/** Where a command is run by hand, and the command. */
@Composable
private fun manualCommandBox(box: Server?, manual: ManualCmd) {
  Text(if (box != null) "On ${box.name}" else if (manual.onNew) "On the new server" else "On the old server",
    color = Lp.faint, style = MaterialTheme.typography.bodySmall)
  SelectionContainer {
    Text(manual.command, color = Lp.ink, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
  }
}
