package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.install.HostingCompanyStep
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.Fmt

// Small helpers shared by the screens of several parts: a step runner, time words, pills and
// the installer moves the step pages make.

/** An [Actor] kept for as long as the calling screen stays composed. */
@Composable
fun rememberActor(c: Controller): Actor = remember(c) { Actor(c) }

/** How long ago [ms] was, in words ("5 mins ago"), against [now]. */
fun relativeTime(ms: Long, now: Long = System.currentTimeMillis()): String = Fmt.ago(ms, now)

/** How long ago an ISO-8601 instant was; null when [iso] is missing or unreadable. */
fun relativeTime(iso: String?, now: Long): String? = Fmt.isoAgo(iso, now)

/** The pill for how much of the setup a company's side does by itself ("full", "semi" or
 *  "half", "window", "guided"; anything else is done by hand). */
fun automationPill(level: String): Pair<String, Color> = when (level) {
    "full" -> "Automatic" to Lp.green
    "semi", "half" -> "Mostly automatic" to Lp.cyan
    "window" -> "Automatic in its window" to Lp.cyan
    "guided" -> "Guided" to Lp.amber
    else -> "By hand" to Lp.amber
}

/** The pill of the company that keeps least about you. */
fun privatePill(): Pair<String, Color> = "Most private" to Lp.violet

/** Skips [step] where it may be skipped, then moves the installer on. */
fun skipStep(c: Controller, step: InstallStep, x: StepCtx) {
    Engine.skip(step, x)
    c.installer.advance()
}

/** Opens the step that links [s] to its hosting company. */
fun linkHosting(c: Controller, s: Server) {
    c.installer.openStep(s, HostingCompanyStep.id)
}
