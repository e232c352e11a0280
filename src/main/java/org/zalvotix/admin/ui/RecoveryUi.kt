/*
 * Draws a server's recovery run as a card, and draws a row on the server page that opens one. The
 * card reads the run for the server from c.recovery.runs and picks its content from run.phase. In
 * CONFIRM the user ticks what to put back, then a local confirm flag raises a sheet, and only the
 * sheet's yes calls c.recovery.begin. In later phases the card lists the step lines, then shows a
 * prompt for the current phase. Each prompt writes its input into the run and then calls
 * c.recovery.resume(s).
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LineState
import org.zalvotix.admin.app.RLineState
import org.zalvotix.admin.app.RPhase
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server

/**
 * "Recover this server": the card that walks the run and asks for the
 * secrets it needs, and the little row on the server's page that starts one.
 *
 * The step list is generic - a line per step, ticking as it goes.
 */

/** The recover card for a server's run; shows nothing when there is no run. */
@Composable
fun RecoverCard(c: Controller, s: Server) {
    // With no run for s.id nothing is drawn, so the card appears only while the controller holds a
    // run for this server.
    val run = c.recovery.runs[s.id] ?: return
    // The flag is keyed on s.id, so moving to another server's card drops an open sheet instead of
    // carrying it over.
    var confirm by remember(s.id) { mutableStateOf(false) }

    val phase = run.phase
    // busy controls the progress bar, the "doing" wording and the spinner. In any other phase the
    // run is stopped or waiting on the user, so a DOING line shows as a still title.
    val busy = phase == RPhase.RUNNING

    LpCard(
        highlight = true,
    ) {
        CardTitle(
            icon = LpIcons.wrench,
            title = "Recover this server",
            sub = "Get back into ${s.name}",
            trailing = null,
        ) {}

        Column(
            Modifier.padding(top = Dim.headerGap),
            verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
        ) {

            //  Before it starts: choose what gets put back.
            if (phase == RPhase.CONFIRM) {
                // LocalGapsOwned is provided as true only for the heading and the four check rows,
                // not for the buttons after them.
                CompositionLocalProvider(LocalGapsOwned provides true) {
                    Text(
                        "WHAT TO PUT BACK",
                        Modifier.padding(start = 4.dp),
                        color = Lp.muted,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 1.sp,
                    )
                    // The ticks are held on run.choices, not in local state, so they stay with the
                    // run and are what begin works from later.
                    CheckRow(
                        run.choices.sshKey,
                        "This device's SSH key for root",
                        "So you can log in again",
                    ) { run.choices.sshKey = it }
                    CheckRow(
                        run.choices.unlockKey,
                        "The disk-unlock key",
                        "So you can unlock the disk after a restart",
                    ) { run.choices.unlockKey = it }
                    CheckRow(
                        run.choices.newRootPassword,
                        "A new root password",
                        "Kept in LibreVault, not shown unless you ask",
                    ) { run.choices.newRootPassword = it }
                    CheckRow(
                        run.choices.resetWebui,
                        "A new WebUI sign-in",
                        "For when the WebUI login is lost; made at the end",
                    ) { run.choices.resetWebui = it }
                }
                // The button is enabled when choices.any is true or resetWebui is ticked. For
                // example, with only the WebUI box ticked, resetWebui alone enables it. The click
                // only raises the sheet, and begin runs from the sheet's yes.
                PillButton(
                    "Recover this server",
                    LpIcons.wrench,
                    onClick = { confirm = true },
                    Modifier.fillMaxWidth(),
                    style = PillStyle.FILLED,
                    enabled = run.choices.any || run.choices.resetWebui,
                )
                // Calls close(s) without ever calling begin, so the server is not restarted.
                PillButton(
                    "Not now",
                    LpIcons.arrowLeft,
                    onClick = { c.recovery.close(s) },
                    Modifier.fillMaxWidth(), style = PillStyle.OUTLINED,
                )
            } else {

            //  The run's own progress.
                if (busy) {
                    // percent is on a 0–100 scale and the indicator wants a fraction, so 45
                    // becomes 0.45f.
                    LinearProgressIndicator(
                        progress = { run.percent / 100f },
                        Modifier.fillMaxWidth()
                            .height(6.dp)
                            .clip(RoundedCornerShape(3.dp)),
                        color = Lp.cyan,
                        trackColor = Lp.cyan.copy(alpha = 0.20f),
                    )
                }
                for (l in run.lines) {
                    // Only DONE and FAILED get their own box state. DOING, SKIPPED and any other
                    // line state all show as WAIT.
                    LineBox(
                        state = when (l.state) {
                            RLineState.DONE -> LineState.OK
                            RLineState.FAILED -> LineState.BAD
                            else -> LineState.WAIT
                        },
                        title = when (l.state) {
                            // A finished step shows its past-tense text. A DOING step shows its
                            // in-progress text only while the run is busy, and otherwise falls
                            // back to the plain title.
                            RLineState.DONE -> l.step.done
                            RLineState.DOING -> if (busy) l.step.doing else l.step.title
                            else -> l.step.title
                        },
                        sub = l.note.ifBlank { if (l.state == RLineState.SKIPPED) "Skipped" else null },
                        spinning = l.state == RLineState.DOING && busy,
                    )
                }

                //  What it needs from the user now, and the button that feeds it.
                when (phase) {
                    // Each NEEDS_ phase is a pause. Its button gives what the user supplied to the
                    // run and then calls resume, so the run picks up from where it stopped.
                    RPhase.NEEDS_VAULT -> {
                        NoteLine(run.message, Lp.amber, LpIcons.lock)
                        PillButton(
                            "Check LibreVault again",
                            LpIcons.refresh,
                            onClick = { c.recovery.resume(s) },
                            Modifier.fillMaxWidth(),
                            style = PillStyle.FILLED,
                        )
                    }
                    RPhase.NEEDS_PANEL -> {
                        NoteLine(run.message, Lp.cyan, LpIcons.infoCircle)
                        // panelDone is called before resume, so the run is marked as past the
                        // panel step by the time it continues.
                        PillButton(
                            "Continue",
                            LpIcons.arrowRight,
                            onClick = {
                                run.panelDone()
                                c.recovery.resume(s)
                            },
                            Modifier.fillMaxWidth(),
                            style = PillStyle.FILLED,
                        )
                    }
                    RPhase.NEEDS_RESCUE_PASSWORD -> {
                        // The rescue password is handed over as a CharArray, while the disk
                        // password below goes as the plain String.
                        SecretAsk(
                            message = run.message,
                            label = "Rescue password",
                            buttonLabel = "Continue",
                            onSubmit = { pw ->
                                run.submitRescuePassword(pw.toCharArray())
                                c.recovery.resume(s)
                            },
                        )
                    }
                    RPhase.NEEDS_DISK_PASSWORD -> {
                        // When run.wrongPassword is set, SecretAsk turns its note amber with a
                        // warning icon, so the user can tell a retry from a first ask.
                        SecretAsk(
                            message = run.message,
                            label = "Disk password",
                            buttonLabel = "Continue",
                            isWrong = run.wrongPassword,
                            onSubmit = { pw ->
                                run.submitDiskPassword(pw)
                                c.recovery.resume(s)
                            },
                        )
                    }
                    RPhase.FAILED -> {
                        NoteLine(run.message, Lp.red, LpIcons.warn)
                        // listOfNotNull drops the null middle entry, so the switch-off button
                        // appears only when rescueMayBeOn is true, between Try again and Close.
                        ButtonRow(
                            buttons = listOfNotNull(
                                Btn(
                                    "Try again", LpIcons.refresh, PillStyle.FILLED,
                                    onClick = { c.recovery.retry(s) },
                                ),
                                if (run.rescueMayBeOn) Btn(
                                    "Switch rescue mode off", LpIcons.power, PillStyle.OUTLINED,
                                    onClick = { c.recovery.switchBack(s) },
                                ) else null,
                                Btn(
                                    "Close", LpIcons.x, PillStyle.OUTLINED,
                                    onClick = { c.recovery.close(s) },
                                ),
                            ),
                        )
                    }
                    RPhase.DONE -> {
                        NoteLine(run.message, Lp.green, LpIcons.check)
                        for (line in run.summary) {
                            TickLine(line)
                        }
                        // The run is closed first, then c.tryAgain(s) is called for the same
                        // server.
                        PillButton(
                            "Done",
                            LpIcons.check,
                            onClick = {
                                c.recovery.close(s)
                                c.tryAgain(s)
                            },
                            Modifier.fillMaxWidth(),
                            style = PillStyle.FILLED,
                        )
                    }
                    // BACK offers only Close; there is no retry or switch-off button in this
                    // phase.
                    RPhase.BACK -> {
                        NoteLine(run.message, Lp.cyan, LpIcons.infoCircle)
                        PillButton(
                            "Close",
                            LpIcons.x,
                            onClick = { c.recovery.close(s) },
                            Modifier.fillMaxWidth(), style = PillStyle.FILLED,
                        )
                    }
                    else -> {}
                }

                //  While it waits on the user and rescue mode may be on, offer to
                // switch it off.
                if (run.rescueMayBeOn && (phase == RPhase.NEEDS_VAULT || phase == RPhase.NEEDS_PANEL
                        || phase == RPhase.NEEDS_RESCUE_PASSWORD || phase == RPhase.NEEDS_DISK_PASSWORD)
                ) {
                    // Shown in the four waiting phases only. FAILED carries its own switch-off
                    // button in its button row, so the two never appear together.
                    PillButton(
                        "Stop and switch rescue mode off",
                        LpIcons.power,
                        onClick = { c.recovery.switchBack(s) },
                        Modifier.fillMaxWidth(), style = PillStyle.OUTLINED,
                    )
                }
            }
        }
    }

    // Asks before the server is restarted into rescue mode.
    if (confirm) {
        // Both strings use the server's display name, so the sheet names the exact machine about
        // to go offline.
        val title = "Restart ${s.name} into rescue mode?"
        val body = (
            s.name + " restarts into your hosting company's rescue system and is offline " +
                "for a few minutes. Then its disk is opened, what you ticked is put back, and " +
                "it restarts from its own disk. Nothing is deleted."
            )
        // onYes clears the flag before begin, so the sheet is dismissed whatever begin then does
        // to the run's phase.
        ConfirmSheet(
            title = title,
            line = body,
            yes = "Recover this server",
            no = "Not now",
            onYes = {
                confirm = false
                c.recovery.begin(s)
            },
            onNo = { confirm = false },
            icon = LpIcons.wrench,
        )
    }
}

/** A secret field with its note; the note warns when the last try was wrong. */
@Composable
private fun SecretAsk(
    message: String,
    label: String,
    buttonLabel: String,
    isWrong: Boolean = false,
    onSubmit: (String) -> Unit,
) {
    // The typed text lives only in this field's local state and is never stored on the run until
    // the button is pressed.
    var value by remember { mutableStateOf("") }
    NoteLine(
        message,
        if (isWrong) Lp.amber else Lp.cyan,
        if (isWrong) LpIcons.warn else LpIcons.key,
    )
    LpField(
        label = label,
        value = value,
        onChange = { value = it },
        mono = true,
    )
    // The value is copied to use and the field is emptied before onSubmit runs, so the secret does
    // not stay in the box while the run resumes. The button is disabled for empty or
    // whitespace-only input.
    PillButton(
        buttonLabel,
        LpIcons.arrowRight,
        onClick = {
            val use = value
            value = ""
            onSubmit(use)
        },
        Modifier.fillMaxWidth(),
        style = PillStyle.FILLED,
        enabled = value.isNotBlank(),
    )
}

/** The row on the server page that starts a recovery. Hides when not possible. */
@Composable
fun RecoverAccessRow(c: Controller, s: Server) {
    // When possible(s) is false the whole card is left out, not just its button.
    if (!c.recovery.possible(s)) return
    PageCard(
        icon = LpIcons.wrench,
        title = "Recover access",
        subtitle = "For when the WebUI login, the root password or the key is lost. " +
            Brand.name + " restarts the server into rescue mode, opens its disk, puts back " +
            "what you choose and starts it again.",
    ) {
        // The trailing button only calls open(s). Restarting the server still needs the card's
        // tick list and the confirm sheet.
        PageRow(
            icon = LpIcons.key,
            text = "Recover this server",
            sub = "Lost a password or a key? A guided way back in",
            trailing = {
                PillButton(
                    "Recover access",
                    LpIcons.wrench,
                    onClick = { c.recovery.open(s) },
                    Modifier,
                    style = PillStyle.PRIMARY,
                )
            },
        )
    }
}
