package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.AddKind
import org.zalvotix.admin.app.CompanyMail
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Delisting
import org.zalvotix.admin.app.HostLook
import org.zalvotix.admin.app.HostMail
import org.zalvotix.admin.app.HostPhase
import org.zalvotix.admin.app.MailPolicy
import org.zalvotix.admin.app.MoveHostCheck
import org.zalvotix.admin.app.Verdict
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

/** The colour a [HostLook] is shown in. */
fun lookTint(l: HostLook): Color = when (l) {
  HostLook.GOOD -> Lp.Green
  HostLook.PROBLEM -> Lp.Amber
  HostLook.UNKNOWN -> Lp.Faint
}

/** The mark a [HostLook] is shown with. */
private fun lookMark(l: HostLook): ImageVector = when (l) {
  HostLook.GOOD -> LpIcons.Check
  HostLook.PROBLEM -> LpIcons.Alert
  HostLook.UNKNOWN -> LpIcons.Clock
}

/**
 * One check as a row: a coloured badge, a name, what was found, and a
 * mark that says how it went.
 *
 * [line] is optional; a blank one is not shown.
 *
 * [tags], when given, are shown as chips and replace the mark at the end
 * of the row. [fix], when given, is shown under the row.
 */
@Composable
fun HostRow(
  icon: ImageVector,
  title: String,
  line: String?,
  look: HostLook,
  tags: List<Pair<String, Color>> = emptyList(),
  fix: (@Composable ColumnScope.() -> Unit)? = null,
) {
  EntryBox(compact = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      IconBadge(icon, lookTint(look), size = 36.dp)
      Spacer(Modifier.width(12.dp))
      Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
          title, maxLines = 2,
          style = MaterialTheme.typography.bodyLarge.copy(color = Lp.Strong, fontWeight = FontWeight.SemiBold),
        )
        if (!line.isNullOrBlank()) {
          // Only a problem turns the finding amber; good and unknown stay faint.
          Text(
            line, style = MaterialTheme.typography.bodySmall,
            color = if (look == HostLook.PROBLEM) Lp.Amber else Lp.Faint,
          )
        }
        if (tags.isNotEmpty()) {
          ChipRow {
            tags.forEach { (text, tone) -> MetaChip(text, null, tone) }
          }
        }
      }
      // Chips take the mark's place, so a row never shows both.
      if (tags.isEmpty()) {
        // Without chips, a mark at the end shows how the check went.
        Spacer(Modifier.width(8.dp))
        Icon(lookMark(look), null, Modifier.size(20.dp), tint = lookTint(look))
      }
    }
    // What a check offers to do goes under its findings, across the full width.
    if (fix != null) {
      Column(
        Modifier.fillMaxWidth().padding(top = 10.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
        content = fix,
      )
    }
  }
}

/**
 * "Email on this server": the checks of whether this server can send and
 * receive mail. Refreshes on its own when there is no result yet or the
 * last one is stale.
 */
@Composable
fun MailAppChecks(c: Controller, s: Server) {
  val hub = c.hostCheck
  // Returning before the effect means no check is started and no card is drawn for a server the
  // hub can't use.
  if (!hub.canUse(s)) return
  LaunchedEffect(s.id) {
    // Keyed on the server id, so this runs again only when another server is shown, and a fresh
    // result is not fetched twice. "Check again" refreshes regardless.
    if (hub.mail[s.id] == null || hub.stale(s)) hub.refresh(s)
  }
  // With no phase stored yet, the card reads as checking rather than blank.
  val phase = hub.phases[s.id] ?: HostPhase.CHECKING
  val m = hub.mail[s.id]
  // Problems with the server's own resources are not counted here.
  val externalProblems = hub.problems(s) - hub.resourceProblems(s)
  PageCard(
    LpIcons.Mail,
    "Email on this server",
    when {
      // A stored result wins over the phase, so an earlier result stays visible while a new check
      // runs or after one fails. Example count: 3 problems with 1 from resources gives "2 things
      // to fix"; anything not above zero reads "Nothing to fix".
      m != null ->
        if (externalProblems > 0) plural(externalProblems, "thing to fix", "things to fix") else "Nothing to fix"
      phase == HostPhase.OLD -> "Not checked yet"
      phase == HostPhase.FAILED -> "Couldn't check"
      else -> "Checking…"
    },
    action = { RefreshButton("Check again") { hub.refresh(s) } },
    help = "${Brand.name} asks this server whether it can send and receive email. " +
      "Green is fine, amber has one fix under it, grey could not be checked. " +
      "It checks that the hosting company lets mail out, that other servers can reach " +
      "port 25, that the reverse name matches, and that the address is not on a blocklist.",
  ) {
    when {
      m != null -> EmailRows(c, s, m)
      phase == HostPhase.OLD -> NoteLine(
        "Update ZalvoTix on this server to check.",
        Lp.Faint, LpIcons.Update,
      )
      phase == HostPhase.FAILED -> NoteLine(
        "${s.name} didn't answer. Check that it is on, then check again.",
        Lp.Amber, LpIcons.Warn,
      )
      else -> LoadingLine("Looking at this server…")
    }
  }
}

/**
 * "Can [target] take it?": shown in the move sheet, with the result of
 * checking the destination before a move.
 */
@Composable
internal fun MoveTargetCheck(c: Controller, target: Server, chk: MoveHostCheck?, busy: Boolean) {
  val hub = c.hostCheck
  LpCard {
    CardTitle(
      LpIcons.Server, "Can ${target.name} take it?",
      when {
        // Busy wins over an earlier result, so an old answer is not shown during a recheck.
        busy || chk == null -> "Checking…"
        !chk.known -> "Not checked"
        chk.clean -> "Looks fine"
        else -> "Worth a look"
      },
    )
    Column(
      Modifier.padding(top = Dim.headerGap), verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
      horizontalAlignment = Alignment.Start,
    ) {
      when {
        busy || chk == null -> LoadingLine("Asking ${target.name}…")
        !chk.known -> NoteLine(
          "${target.name} couldn't be checked. You can still move.",
          Lp.Faint, LpIcons.Clock,
        )
        chk.clean -> NoteLine("${target.name} can take these apps.", Lp.Green, LpIcons.Check)
        else -> {
          chk.problems.forEach { v ->
            HostRow(
              LpIcons.Alert, v.app.replaceFirstChar { it.uppercase() },
              v.reasons.joinToString(" "), HostLook.PROBLEM,
            )
          }
          // The mail rows only when mail is one of the problems.
          val mail = if (chk.mailProblem) chk.mail else null
          // onlyBad keeps only the failing rows and drops the reachability row.
          if (mail != null) EmailRows(c, target, mail, onlyBad = true)
          NoteLine("You can still move. Fix these first if you can.", Lp.Faint, LpIcons.InfoCircle)
        }
      }
    }
  }
}

/**
 * The rows behind a [HostMail], shared by the server's own page and the
 * move sheet.
 *
 * [onlyBad] shows only the rows that found a problem and leaves out the
 * reachability row.
 */
@Composable
fun EmailRows(c: Controller, s: Server, m: HostMail, onlyBad: Boolean = false) {
  val hub = c.hostCheck
  val company = c.hostingOf(s).company
  // A way to ask the hosting company, only where it allows email on request.
  val mailAsk = CompanyMail.of(company?.id)?.takeIf { it.policy == MailPolicy.ON_REQUEST }

  // —— Sending email out.
  if (!onlyBad || m.outbound.look == HostLook.PROBLEM) HostRow(
    LpIcons.Mail, "Sending email out",
    when (m.outbound.look) {
      HostLook.GOOD -> "Mail can leave this server"
      HostLook.PROBLEM -> "Your hosting company blocks email from this server"
      HostLook.UNKNOWN -> m.outbound.detail.ifBlank { "Not checked" }
    },
    m.outbound.look,
    fix = if (m.outbound.look == HostLook.PROBLEM) {
      {
        PillButton(
          "Send mail through LibrePost", LpIcons.Mail, { c.installer.openKind(AddKind.MAIL) },
          Modifier.fillMaxWidth(), style = PillStyle.POSITIVE,
        )
        // mailAsk is set only when the company's policy is ON_REQUEST. Without it only the
        // LibrePost button is offered.
        if (mailAsk != null && company != null) {
          LinkRow(
            LpIcons.External, "Or ask ${company.name} to allow email",
            true, { c.openUrl(mailAsk.url) },
          )
        }
      }
    } else null,
  )

  // —— Reachable from outside.
  hub.outside[s.id]?.let { probe ->
    if (!onlyBad) HostRow(LpIcons.Globe, "Reachable from outside", probe.line, probe.look)
  }

  // —— The reverse name.
  val ptr = m.ptr; val wanted = hub.ptrWanted(s)
  if (!onlyBad || ptr.look == HostLook.PROBLEM) HostRow(
    LpIcons.Link, "Reverse name",
    when (ptr.look) {
      HostLook.GOOD -> "Shown as ${ptr.name.ifBlank { "Matches" }}"
      HostLook.PROBLEM -> ptr.detail.ifBlank { "The reverse name doesn't match" }
      HostLook.UNKNOWN -> ptr.detail.ifBlank { "Not checked" }
    },
    ptr.look,
    fix = if (ptr.look == HostLook.PROBLEM) {
      {
        // A missing entry counts as not fixing. The button is disabled while a fix runs, so a
        // second tap can't start another.
        if (hub.canFixPtr(s)) PillButton(
          if (hub.fixing[s.id] == true) "Fixing…" else "Fix it",
          LpIcons.Check, { hub.fixPtr(s) }, Modifier.fillMaxWidth(),
          style = PillStyle.POSITIVE, enabled = hub.fixing[s.id] != true,
        )
        else {
          // Generic wording stands in when the address or the wanted name is not known.
          NoteLine(
            "Set the reverse name of ${ptr.ipv4.ifBlank { "this address" }} to " +
              "${wanted ?: "your mail name"} in your hosting company's panel.",
            Lp.Amber, LpIcons.Warn,
          )
          // A button to the hosting company's panel, where one is known.
          c.hostingOf(s).panel?.let { panel ->
            PillButton(
              "Open the panel", LpIcons.External, { c.openUrl(panel) },
              Modifier.fillMaxWidth(), style = PillStyle.PRIMARY,
            )
          }
        }
      }
    } else null,
  )
  // A note about the reverse name, shown under its row.
  hub.notes[s.id]?.let {
    // Shown whether or not onlyBad is set, and in green only when the reverse name is good.
    NoteLine(it, if (ptr.look == HostLook.GOOD) Lp.Green else Lp.Amber, if (ptr.look == HostLook.GOOD) LpIcons.Check else LpIcons.Warn)
  }

  // —— The blocklists.
  val lists = m.lists
  if (!onlyBad || lists.look == HostLook.PROBLEM) HostRow(
    LpIcons.Shield, "Blocklists",
    when (lists.look) {
      // With an empty checked list the count is raised to 1, so none or one list checked both give
      // "1 list", which the replace turns into "Not on any list"; with 5 it reads "Not on any of 5
      // lists".
      HostLook.GOOD ->
        "Not on any of ${plural(lists.checked.size.coerceAtLeast(1), "list")}".replace("Not on any of 1 list", "Not on any list")
      HostLook.PROBLEM -> "Listed on ${lists.listed.joinToString(", ")}"
      HostLook.UNKNOWN -> "Not checked"
    },
    lists.look,
    fix = if (lists.look == HostLook.PROBLEM) {
      {
        // A removal page for each list where one is known, at most three;
        // a general note where none is.
        val delist = lists.listed.mapNotNull { l -> Delisting.page(l)?.let { l to it } }
        // The general note appears only when no listed entry has a removal page.
        if (delist.isEmpty()) NoteLine(
          "Ask each list to remove this address. Its own website says how.",
          Lp.Amber, LpIcons.Warn,
        )
        // Buttons stop at three. Further lists with a page get neither a button nor the general
        // note.
        delist.take(3).forEach { (list, url) ->
          PillButton(
            "Ask $list to remove it", LpIcons.External, { c.openUrl(url) },
            Modifier.fillMaxWidth(), style = PillStyle.PRIMARY,
          )
        }
      }
    } else null,
  )
}

/**
 * Asked before an app is installed on a server it may not fit on.
 * Shown only while the hub has a gate open.
 */
@Composable
fun AppGateSheet(c: Controller) {
  val g = c.hostCheck.gate ?: return
  val app = g.app.replaceFirstChar { it.uppercase() }
  val hard = g.verdict == Verdict.NO
  // A mail note that repeats one of the reasons is shown once.
  val notes = (g.reasons + listOfNotNull(g.mailNote)).distinct()
  LpSheet(
    title = "$app${if (hard) " doesn't fit" else " may be slow"}",
    subtitle = g.server.name,
    onClose = { c.hostCheck.answerGate(false, false) },
    icon = if (hard) LpIcons.Alert else LpIcons.Warn,
  ) {
    notes.forEach { Fact(it, LpIcons.Warn, Lp.Amber) }
    // The second argument is true only for "Install anyway" past a NO verdict. Dismissing the
    // sheet answers the same as "Not now".
    if (hard) ButtonRow(listOf(
      Btn("Not now", LpIcons.Check, PillStyle.PRIMARY) { c.hostCheck.answerGate(false, false) },
      Btn("Install anyway", LpIcons.Download, PillStyle.TONAL) { c.hostCheck.answerGate(true, true) },
    ))
    else ButtonRow(listOf(
      Btn("Not now", LpIcons.X, PillStyle.PRIMARY) { c.hostCheck.answerGate(false, false) },
      Btn("Install", LpIcons.Download, PillStyle.POSITIVE) { c.hostCheck.answerGate(true, false) },
    ))
  }
}
