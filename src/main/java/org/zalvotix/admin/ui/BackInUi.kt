package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LineState
import org.zalvotix.admin.app.PairPhase
import org.zalvotix.admin.app.WayLine
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.model.Server

private fun iconByName(name: String) = when (name) {
  "power" -> LpIcons.power
  "key" -> LpIcons.key
  "refresh" -> LpIcons.refresh
  "monitor" -> LpIcons.monitor
  "trash" -> LpIcons.trash
  "fix" -> LpIcons.wrench
  else -> LpIcons.arrowRight
}

/** A line's state as an icon in a tinted box; the refresh icon spins while the line is running. */
@Composable
fun StateBadge(state: LineState, spinning: Boolean = false) {
  // Spinning takes precedence over the state, so a running line never shows its OK or BAD icon.
  val (icon, tint) = when {
    spinning -> LpIcons.refresh to Lp.cyan
    state == LineState.OK -> LpIcons.check to Lp.green
    state == LineState.BAD -> LpIcons.x to Lp.red
    else -> LpIcons.clock to Lp.muted
  }
  Box(
    Modifier.size(32.dp).iconBoxFill(tint, RoundedCornerShape(10.dp)),
    contentAlignment = Alignment.Center,
  ) {
    Icon(icon, null, Modifier.size(17.dp).spin(spinning), chipInk(tint, Look.palette))
  }
}

/** One line of the checklist: a state badge, a bold title, a subtext line. */
@Composable
fun LineBox(
  state: LineState,
  title: String,
  sub: String?,
  spinning: Boolean = false,
  end: @Composable (() -> Unit)? = null,
) {
  EntryBox {
    Row(verticalAlignment = Alignment.CenterVertically) {
      StateBadge(state, spinning)
      Spacer(Modifier.width(12.dp))
      Column(Modifier.weight(1f)) {
        Text(
          title,
          style = MaterialTheme.typography.bodyLarge.copy(
            fontWeight = FontWeight.SemiBold, fontSize = 15.sp,
          ),
          color = Lp.strong,
        )
        // A null or blank subtext drops the second line entirely.
        if (!sub.isNullOrBlank()) {
          Text(sub, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
        }
      }
      if (end != null) {
        Spacer(Modifier.width(8.dp))
        end()
      }
    }
  }
}

/**
 * The "Back in" card: the checklist of what answers, the one move that can work,
 * and every other way in one tap away. It shows nothing while the hub says the
 * server does not need it.
 */
@Composable
fun BackInCard(c: Controller, s: Server, askRemove: () -> Unit, modifier: Modifier = Modifier) {
  val b = c.backIn

  // An open recovery screen takes this card's place.
  if (c.recovery.isOpen(s)) {
    RecoverCard(c, s)
    return
  }

  // This return comes before the effect below, so a card that does not show never looks or
  // diagnoses.
  if (!b.shows(s)) return

  // Looks again, and re-runs the recovery diagnosis, whenever the reach, the SSH
  // mode or the saved secrets change.
  LaunchedEffect(s.id, c.reach[s.id], c.sshMode[s.id], c.secretsRev) {
    b.look(s)
    c.recover.diagnose(s)
  }

  val model = b.model(s)
  val fixing = b.fixing[s.id] == true
  val steps = b.steps[s.id]

  LpCard(modifier, true) {
    CardTitle(
      icon = when {
        fixing -> LpIcons.wrench
        model.serverOff -> LpIcons.power
        else -> LpIcons.key
      },
      title = if (fixing) "Fixing it" else model.headline,
      null,
      detail = model.detail,
    )

    // `&&` binds tighter than `||`: a running fix, or a stopped run that left steps and a failure,
    // shows the steps. A run that ended without a failure falls back to the checklist.
    if (fixing || steps != null && b.failure[s.id] != null) {
      // A run owns the card: the fixer's steps, then the verdict.
      VSpace(12)
      val percent = b.percent[s.id]
      if (fixing) LinearProgressIndicator(
        progress = { (percent ?: 5) / 100f },
        modifier = Modifier
          .fillMaxWidth()
          .height(6.dp)
          .clip(RoundedCornerShape(3.dp)),
        color = Lp.cyan,
        trackColor = Lp.cyan.copy(alpha = 0.2f),
      )
      steps.orEmpty().forEachIndexed { i, step ->
        // The first waiting step after a run of finished ones is the one in progress.
        val now = fixing && step.state == LineState.WAIT && steps.orEmpty().take(i).all { it.state == LineState.OK }
        // Steps OK, OK, WAIT, WAIT mark only the third as "Now". A BAD step before the first WAIT
        // leaves no step marked, and nothing is marked once the fix stops.
        LineBox(step.state, step.title, sub = if (now) "Now" else null, spinning = now)
      }
    } else {
      Text(
        "WHAT WE CHECKED",
        modifier = Modifier.padding(start = 4.dp, top = 14.dp),
        color = Lp.muted,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
      )
      // Shown when there are no lines yet, or while the recovery diagnosis for this server is
      // running and has no result.
      if (model.lines.isEmpty() || c.recover.working == s.id && c.recover.diag[s.id] == null) {
        NoteLine("Looking at what answers…", Lp.cyan, LpIcons.clock)
      }
      model.lines.forEach { line -> LineBox(line.state, line.title, line.sub) }
    }

    // Why the run stopped, shown plainly.
    val failed = b.failure[s.id]
    // Checked outside the branch above, so a failure note also shows under the checklist when no
    // steps were kept.
    if (failed != null) {
      VSpace(10)
      NoteLine(failed, Lp.amber, LpIcons.warn)
    }

    // A pairing PIN left behind for this server, if there is one.
    val orphan = c.setup.pin?.takeIf { it.serverId == s.id }
    if (orphan != null) {
      VSpace(10)
      PinBox(c, s, orphan)
    }

    ChangeBox(c, s, recover = true)

    // The main move, hidden while a fix is running.
    if (!fixing) {
      VSpace(14)
      PillButton(
        model.main.label,
        iconByName(model.mainIcon),
        model.main.run,
        modifier = Modifier.fillMaxWidth(),
        style = PillStyle.FILLED,
      )
    }

    // A server that is off is turned on the best way there is: its company, a wake call or its panel.
    val panel = c.hostingOf(s).panel
    c.turnOnWay(s, panel)?.takeIf { model.serverOff && !fixing }?.let { way ->
      VSpace(10)
      PillButton("Turn on", LpIcons.power, { c.turnOn(s, way, panel) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
    }

    // Pairing again with a code, once it has been asked for.
    if (b.askCode[s.id] == true && !fixing) {
      VSpace(12)
      PairCodeBox(c, s) { b.askCode.remove(s.id) }
    }

    // The other ways in, collapsed behind a tappable row.
    val open = b.waysOpen[s.id] == true
    VSpace(10)
    Row(
      verticalAlignment = Alignment.CenterVertically,
      modifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .clickable(role = Role.Button) { b.waysOpen[s.id] = !open }
        .heightIn(min = 44.dp)  // a tappable row, not a text label
        .padding(horizontal = 4.dp),
    ) {
      Icon(LpIcons.key, null, Modifier.size(20.dp), Lp.cyan)
      Spacer(Modifier.width(10.dp))
      Text(
        "Other ways in",
        style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
        color = Lp.strong,
        modifier = Modifier.weight(1f),
      )
      Icon(
        if (open) LpIcons.chevronUp else LpIcons.chevronDown,
        null, Modifier.size(22.dp), Lp.faint,
      )
    }
    if (open) {
      // The model's ways in, plus removing the server.
      val ways = model.ways + WayLine("remove", "trash", "Remove this server", "It is only forgotten here", null, { askRemove() })
      ways.forEach { w ->
        EntryBox { WayLineEntry(w) }
      }
    }
  }
}

/** One way in: its icon, title and line, and its button when it has one (else the row itself acts). */
@Composable
private fun WayLineEntry(w: WayLine) {
  Row(
    Modifier.fillMaxWidth().then(if (w.label == null) Modifier.clickable(role = Role.Button, onClick = w.run) else Modifier),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    IconBadge(iconByName(w.icon), if (w.id == "remove") Lp.red else Lp.cyan, 34.dp)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      Text(w.title, style = MaterialTheme.typography.bodyLarge, color = Lp.strong)
      Text(w.sub, style = MaterialTheme.typography.bodySmall, color = Lp.muted)
    }
    w.label?.let { PillButton(it, null, w.run, Modifier, PillStyle.TONAL) }
  }
}

/** Pairs again from a pasted link or code. */
@Composable
private fun PairCodeBox(controller: Controller, server: Server, onDone: () -> Unit) {
  var code by remember { mutableStateOf("") }
  val p = controller.pair
  val busy = p.phase == PairPhase.WORKING

  InsetPanel {
    Text("Pair again with a code", style = MaterialTheme.typography.titleMedium)
    Text(
      "Paste the link or the code from ${server.name}. One tap on the PC or another " +
        "paired device makes one.",
      style = MaterialTheme.typography.bodySmall,
      color = Lp.muted,
    )

    LpField(
      label = "", value = code,
      onValueChange = { code = it.trim() },
      placeholder = "Pairing link or code",
    )

    // An IDLE phase hides the message, so text left from an earlier attempt is not shown after a
    // reset.
    if (p.message.isNotBlank() && p.phase != PairPhase.IDLE) {
      if (p.phase == PairPhase.FAILED) {
        NoteLine(p.message, Lp.red, LpIcons.warn, advice = p.advice())
      } else {
        NoteLine(p.message, Lp.cyan, LpIcons.infoCircle)
      }
    }

    PillButton(
      label = if (busy) "Pairing…" else "Pair",
      icon = LpIcons.link,
      onClick = { p.accept(code, server.paired?.addresses?.firstOrNull().orEmpty()) },
      modifier = Modifier.fillMaxWidth(),
      style = PillStyle.FILLED,
      enabled = code.isNotBlank(),
      busy = busy,
    )

    // Once pairing is done, close the panel so the leftover code cannot be run again.
    if (p.phase == PairPhase.DONE) {
      // Keyed on the phase and composed only in DONE, so it runs once per completion; reset moves
      // the phase on, which removes this effect.
      LaunchedEffect(p.phase) {
        p.reset()
        onDone()
      }
    }
  }
}
