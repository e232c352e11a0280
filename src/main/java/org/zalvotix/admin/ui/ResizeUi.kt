/*
 * Renders the server resize flow: a sheet where the user picks a bigger plan and confirms its
 * quoted price, and a card on the server page that follows the order to its outcome. Both read one
 * shared resize state, controller.ovh.sizes, and act only by calling its methods such as pick,
 * confirm, recheck, clearPending and dismiss. The sheet draws only while sheetOpen is true and the
 * card only while it is false, and both only for the server that state belongs to (mine), so they
 * never show together. The phase picks the content: LOADING, PRICING, PICK and CONFIRM in the
 * sheet, ORDERING, WORKING and DONE on the card, and FAILED in both.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ResizePhase
import org.zalvotix.admin.app.hostingOf
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Money
import org.zalvotix.admin.provider.ResizeOption

/**
 * Null when the option or its monthly price is missing; a missing currency is passed to
 * Money.format as an empty string.
 */
internal fun price(o: ResizeOption?): String? = o?.monthly?.let { Money.format(it, o.currency ?: "") }

/**
 * Gives the monthly increase over the current plan. For example, 12 against a current 8 in the
 * same currency gives "+" followed by the formatted 4 and " a month".
 */
internal fun more(o: ResizeOption, now: ResizeOption?): String {
    val new = o.monthly
    val old = now?.monthly
    // Falls back to the plain label when either price is missing, when there is no current plan,
    // when the currencies differ, or when the new price is not higher, so a difference is only
    // shown when it is meaningful.
    if (new == null || old == null || o.currency != now?.currency || !(new > old)) {
        return "a month, VAT included"
    }
    return "+" + Money.format(new - old, o.currency ?: "") + " a month"
}

/** The current plan and the chosen one, as "from → to". */
private fun fromTo(server: Server, controller: Controller): String {
    // Plan names come from the shared resize state, not from the server. A missing name is
    // dropped, so with only one known the result is that name alone, and with none it is empty.
    val sizes = controller.ovh.sizes
    val now = sizes.choices?.current?.name
    val next = sizes.target?.name
    return listOfNotNull(now, next).joinToString(" → ")
}

/** One plan, as a row. The current plan is shown, not offered. */
@Composable
private fun PlanRow(option: ResizeOption, now: ResizeOption?, isCurrent: Boolean, onClick: (() -> Unit)?) {
    // The row content is built once, so the clickable and the plain path draw exactly the same
    // thing.
    val body: @Composable () -> Unit = {
        ListRowItem(
            icon = LpIcons.Server,
            iconTint = if (isCurrent) Lp.green else Lp.cyan,
            headline = { Text(if (isCurrent) option.name else "${option.name} · ${more(option, now)}") },
            supporting = { Text(price(option).orEmpty()) },
        )
    }
    // A null onClick, used for the current plan, gives a row that cannot be tapped. Otherwise the
    // row is wrapped as a button with a spoken label naming the plan.
    if (onClick == null) body() else Box(
        Modifier.clickable(
            onClickLabel = "Change size to ${option.name}",
            role = Role.Button,
            onClick = onClick,
        )
    ) { body() }
}

/** The resize sheet: pick a bigger plan, then confirm it. */
@Composable
fun ResizeSheets(c: Controller, s: Server) {
    val hub = c.ovh.sizes
    val provider = c.hostingOf(s).company?.name ?: "your hosting company"
    // Nothing is drawn unless the shared state is for this server and the sheet is open.
    if (!hub.mine(s) || !hub.sheetOpen) return
    val phase = hub.phase
    val choices = hub.choices
    val quote = hub.quote
    val confirming = phase == ResizePhase.CONFIRM

    LpSheet(
        title = if (confirming) "Change size of ${s.name}?" else "Change size",
        subtitle = if (confirming) fromTo(s, c) else "${s.name} · bigger plans only",
        onClose = remember(hub) { hub::close },
        onBack = if (confirming) remember(hub) { hub::back } else null,
        icon = LpIcons.Upload,
        footer = if (confirming && quote != null) {
            {
                PillButton(
                    "Change size to ${quote.option.name}",
                    LpIcons.Upload,
                    remember(hub, s) { { hub.confirm(s) } },
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    PillStyle.POSITIVE,
                )
            }
        } else null,
    ) {
        // ORDERING, WORKING and DONE draw nothing here, because those phases are shown by
        // ResizeCard once the sheet is closed.
        when (phase) {
            ResizePhase.LOADING -> Loading("Asking $provider which plans ${s.name} can move to…")
            ResizePhase.PRICING -> Loading("Asking $provider for the exact price…")
            ResizePhase.PICK -> {
                // Any error held in the state is shown above the list, so the user can still pick
                // again.
                hub.error?.let { NoteLine(it, Lp.amber, LpIcons.Warn) }
                // The current plan first, then what you can grow into.
                choices?.current?.let { PlanRow(it, null, isCurrent = true, onClick = null) }
                // A missing choice list is treated the same as an empty one.
                if (choices == null || choices.options.isEmpty()) {
                    LpCard { Text("$provider has no bigger plan to offer.") }
                } else {
                    // Keying remember on the option gives each row its own stable callback, which
                    // passes that option to hub.pick.
                    choices.options.forEach { option ->
                        PlanRow(option, choices.current, isCurrent = false,
                            onClick = remember(hub, s, option) { { hub.pick(s, option) } })
                    }
                }
                Plain(
                    "Prices are what $provider says it will charge, VAT included. " +
                        "Nothing is bought until you confirm.",
                    MaterialTheme.typography.bodySmall, Lp.muted,
                )
            }
            // Without a quote the confirm step draws nothing.
            ResizePhase.CONFIRM -> if (quote != null) {
                EntryBox {
                    ListRowItem(
                        icon = LpIcons.Server,
                        iconTint = Lp.cyan,
                        headline = { Text(quote.option.name) },
                        supporting = { Text(price(quote.option).orEmpty()) },
                    )
                }
                EntryBox { Text("${price(quote.option).orEmpty()} a month, billed by $provider") }
                // When an immediate charge is known, the provider's own text is preferred, and the
                // amount formatted in the quote currency is used otherwise.
                Plain(
                    quote.chargeNow?.let { amount ->
                        val text = quote.chargeText ?: Money.format(amount, quote.currency)
                        "A month, VAT included. $provider charges $text now, the difference for the " +
                            "time already paid, to your saved payment method."
                    } ?: "A month, VAT included. $provider charges the difference to your saved payment method.",
                    MaterialTheme.typography.bodySmall, Lp.muted,
                )
                // A non-null unlock means the disk needs its password after the restart, so the
                // warning says so.
                NoteLine(
                    if (s.unlock != null) {
                        "Your server restarts and waits for its disk password. " +
                            "Have it ready, or keep it in LibreVault first."
                    } else {
                        "Your server restarts. It is offline for a few minutes."
                    },
                    Lp.amber, LpIcons.Refresh,
                )
                quote.note?.let { Plain(it, MaterialTheme.typography.bodySmall, Lp.muted) }
                // Only contract entries with both a name and a link become tappable links, and
                // they are opened through the controller.
                quote.contracts.forEach { (name, url) ->
                    if (name != null && url != null) Text(
                        name,
                        color = Lp.cyan,
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.clickable(onClick = remember(c, url) { { c.openUrl(url) } }),
                    )
                }
            }
            ResizePhase.FAILED -> {
                NoteLine(hub.error ?: "Something went wrong. Nothing was ordered.", Lp.red, LpIcons.Warn)
                // When it is unsure whether an order went through, the user can ask again or state
                // that nothing was ordered.
                if (hub.unsure) {
                    VSpace(8)
                    PillButton("Check again", LpIcons.Refresh,
                        remember(hub, s) { { hub.recheck(s) } }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
                    VSpace(8)
                    PillButton("I checked: nothing was ordered", LpIcons.Check,
                        remember(hub, s) { { hub.clearPending(s) } },
                        Modifier.fillMaxWidth(), PillStyle.OUTLINED)
                }
            }
            else -> {}
        }
    }
}

@Composable
private fun Loading(text: String) = PageLoading(text)

/** Progress of a resize on the server card, then its outcome. */
@Composable
fun ResizeCard(c: Controller, s: Server) {
    val provider = c.hostingOf(s).company?.name ?: "your hosting company"
    val hub = c.ovh.sizes
    // The state must belong to this server.
    if (!hub.mine(s)) return
    // While the sheet is open the card stays hidden, so the two never show together.
    if (hub.sheetOpen) return
    val phase = hub.phase
    val encrypted = s.unlock != null
    // An unknown target becomes empty, while an unknown current plan stays null.
    val target = hub.target?.name.orEmpty()
    val was = hub.choices?.current?.name

    when (phase) {
        ResizePhase.ORDERING, ResizePhase.WORKING -> LpCard {
            // For a server "web1" going from "Plan A" to "Plan B", the subtitle is "web1 · Plan A
            // → Plan B". If both plan names are missing, the inner join is blank and becomes null,
            // which leaves just "web1".
            CardTitle(
                icon = LpIcons.Upload,
                title = "Changing size",
                subtitle = listOfNotNull(s.name, listOfNotNull(was, target.ifBlank { null })
                    .joinToString(" → ").ifBlank { null }).joinToString(" · "),
            )
            VSpace(12)
            // The disk password step is listed only for servers with an encrypted disk.
            val done = buildList {
                add("Order placed with $provider")
                add("$provider is resizing the server")
                add("Waiting for it to start again")
                if (encrypted) add("Disk password")
            }
            // Index of the step in progress.
            val current = when {
                phase == ResizePhase.ORDERING -> 0
                hub.step == "Waiting for it to start again" -> 2
                hub.step == "Order placed with $provider" -> 1
                else -> 1
            }
            EntryBox {
                done.forEachIndexed { index, step ->
                    NoteLine(
                        step,
                        if (index < current) Lp.green else Lp.faint,
                        if (index < current) LpIcons.Check else LpIcons.Clock,
                    )
                }
            }
            VSpace(8)
            Text(
                "You can leave this page. ${Brand.name} keeps watching and tells you when it is done.",
                color = Lp.faint, style = MaterialTheme.typography.bodySmall,
            )
        }

        // Once done, an encrypted server is reported as waiting for its disk password and offered
        // an unlock button.
        ResizePhase.DONE -> LpCard(highlight = true) {
            CardTitle(
                icon = LpIcons.CheckCircle,
                title = "Now $target",
                subtitle = "${s.name} is bigger and " +
                    if (encrypted) "is waiting for its disk password" else "running",
            )
            VSpace(12)
            if (encrypted) {
                PillButton("Unlock the disk", LpIcons.Unlock,
                    remember(c, s) { { c.unlockNow(s) } }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
                VSpace(8)
                // The note depends on whether the controller can unlock in one tap with a stored
                // password.
                NoteLine(
                    if (c.canOneTapUnlock(s)) "The disk password kept in LibreVault is used."
                    else "You will be asked for the disk password.",
                    Lp.cyan, LpIcons.Lock,
                )
                VSpace(8)
            }
            PillButton("Done", LpIcons.Check,
                remember(hub) { { hub.dismiss() } }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
        }

        // Uncertainty about the order is checked before a known order. If neither holds, the card
        // shows nothing.
        ResizePhase.FAILED -> when {
            hub.unsure && !hub.sheetOpen -> LpCard {
                CardTitle(LpIcons.Alert, "Check your orders", s.name)
                VSpace(12)
                NoteLine(hub.error.orEmpty(), Lp.amber, LpIcons.Clock)
                VSpace(8)
                PillButton("Check again", LpIcons.Refresh,
                    remember(hub, s) { { hub.recheck(s) } }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
                VSpace(8)
                PillButton("I checked: nothing was ordered", LpIcons.Check,
                    remember(hub, s) { { hub.clearPending(s) } },
                    Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            }
            // The order went through but the resize did not finish as expected, so the card only
            // reports the error and lets the user dismiss it.
            hub.ordered -> LpCard {
                CardTitle(LpIcons.Alert, "Still changing size", s.name)
                VSpace(12)
                NoteLine(hub.error.orEmpty(), Lp.amber, LpIcons.Clock)
                VSpace(8)
                PillButton("Done", LpIcons.Check,
                    remember(hub) { { hub.dismiss() } }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
            }
            else -> {}
        }

        else -> {}
    }
}

@Composable
private fun Plain(text: String, style: TextStyle, color: Color) {
    // The small side padding lines this text up with the rows around it.
    Text(text, Modifier.padding(horizontal = 4.dp), color = color, style = style)
}
