/*
 * Draws the in-page sign-in bar for a web window from the WebFiller's current FillBar and sends
 * each tap back to that filler or the Controller. FillBarHost polls the tab's sign-in gate every
 * 300 ms and passes the tab's filler to FillBarFor. FillBarFor steps the filler every 800 ms and
 * picks one bar per FillBar case. Bar draws a bordered card with an icon, text and pill buttons,
 * and PickBar draws the login chooser. The only state kept here is whether the other-logins list
 * or the picker dropdown is open, plus the search text.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.TermTab
import org.zalvotix.admin.vpn.VaultWebLogin
import org.zalvotix.admin.web.FillBar
import org.zalvotix.admin.web.WebFiller

/* The in-page filler's drawn parts. These render FillBar and hand the taps back to the WebFiller.*/

/** Above this many logins the picker adds a search box over its list. */
const val PICK_SEARCH_OVER = 5

/** The filler bar for a tab, ticking the tab's sign-in gate while one is open. */
@Composable
internal fun FillBarHost(c: Controller, tab: TermTab) {
    // The effect is keyed on the gate, so it restarts when the tab gets a different gate and is
    // cancelled when the gate becomes null or the bar leaves composition.
    tab.gate?.let { gate ->
        LaunchedEffect(gate) {
            // The loop has no exit of its own; it ends only when the effect's coroutine is
            // cancelled, which surfaces at the delay.
            while (true) {
                // A throw from tick is swallowed, so one failing tick does not stop later polling.
                // Cancellation still ends the loop because delay sits outside runCatching.
                runCatching { gate.tick() }
                delay(300)
            }
        }
    }
    // This runs whether or not a gate is open; a null filler draws nothing.
    FillBarFor(c, tab.filler)
}

/** The filler bar for one web window. */
@Composable
internal fun FillBarFor(c: Controller, filler: WebFiller?) {
    // A null filler returns before any effect or remembered state is created, so no filler clock
    // runs for a window without one.
    val box = filler ?: return
    /* Step the filler clock while this bar is shown.*/
    LaunchedEffect(box) { while (true) { box.tick(); delay(800) } }
    /* "Use another login" opens the list inside the bar, so going back needs
       no navigation state of our own.*/
    var showOthers by remember(box) { mutableStateOf(false) }
    // With no host, the site is empty, and labels then skips its site fallback because the value
    // is blank.
    val site = box.siteHost ?: ""
    // Each FillBar case maps to exactly one bar, and None draws nothing; the subject is bound to
    // bar so the data-carrying cases are smart-cast.
    when (val bar = box.bar) {
        // Because Kotlin requires the when over a sealed subject to be exhaustive, a new FillBar
        // case fails to compile until it gets a bar here.
        FillBar.None -> Unit
        // Of all the bars, only the locked state acts through the Controller rather than the
        // filler.
        FillBar.Unlock -> Bar(
            tint = Lp.amber, icon = LpIcons.lock,
            title = "Unlock LibreVault to sign in",
            line = "LibreVault is locked, so nothing can be filled in yet.",
            buttons = listOf(
                BarBtn("Unlock LibreVault", LpIcons.unlock, true, LibreVaultNeeded.unlocking) {
                    // This asks the Controller to show the vault unlock; the filler is expected to
                    // move off Unlock once the vault opens.
                    c.openVaultUnlock()
                },
            ),
        )
        is FillBar.Pick -> PickBar(bar.logins, site) { box.pick(it) }
        is FillBar.Announce -> Bar(
            tint = Lp.cyan, icon = LpIcons.key,
            title = "LibreVault will sign you in", line = displayName(bar.login),
            buttons = listOf(BarBtn("Not now", LpIcons.x, primary = false) { box.hide() }),
        )
        is FillBar.Working -> Bar(
            tint = Lp.cyan, icon = LpIcons.key,
            title = "Signing in with LibreVault…", line = displayName(bar.login),
            buttons = emptyList(),
        )
        is FillBar.SignedIn -> if (showOthers && bar.others.isNotEmpty()) {
            /* Choosing the login used the next time this site asks to sign in.
               Capped at six, labelled the same way the picker labels duplicates,
               with Cancel to go back.
            */
            val alts = bar.others.take(6)
            // Labels are built from the first six logins only, so duplicate numbering counts only
            // among the logins actually shown.
            val altLabels = labels(alts, site)
            // Stacked layout gives each alternative login its own full-width line, whatever the
            // window width.
            Bar(
                tint = Lp.amber, icon = LpIcons.user,
                title = "Use which login next time?",
                line = "It is used the next time this site asks you to sign in.",
                buttons = alts.mapIndexed { i, l -> BarBtn(altLabels[i], LpIcons.user, primary = false) {
                    // The flag is cleared before picking, so the next bar the filler shows is not
                    // covered by the alternatives list.
                    showOthers = false
                    box.pick(l.id)
                } } +
                    BarBtn("Cancel", LpIcons.x, primary = false) { showOthers = false },
                stacked = true,
            )
        } else Bar(
            tint = Lp.green, icon = LpIcons.checkCircle,
            title = "Signed in with LibreVault", line = displayName(bar.login),
            buttons = buildList {
                // The switch is offered only when others exist. If others later empties while
                // showOthers is still true, the check above falls back to this normal signed-in
                // bar.
                if (bar.others.isNotEmpty()) add(BarBtn("Use another login", LpIcons.user, primary = false) {
                    showOthers = true
                })
                // Hide is always present, so the signed-in bar has at least one button.
                add(BarBtn("Hide", LpIcons.x, primary = false) { box.hide() })
            },
        )
        is FillBar.Next -> Bar(
            tint = Lp.green, icon = LpIcons.checkCircle,
            title = "Next sign-in here uses " + bar.login.name.ifBlank { bar.login.username },
            line = displayName(bar.login),
            buttons = listOf(BarBtn("Hide", LpIcons.x, primary = false) { box.hide() }),
        )
        is FillBar.NeedCode -> Bar(
            tint = Lp.amber, icon = LpIcons.key,
            title = "Type the code from your authenticator",
            line = "This login has no authenticator key saved in LibreVault.",
            buttons = listOf(BarBtn("Hide", LpIcons.x, primary = false) { box.hide() }),
        )
        is FillBar.Trouble -> Bar(
            tint = Lp.amber, icon = LpIcons.warn,
            title = bar.text, line = displayName(bar.login),
            buttons = listOf(BarBtn("Hide", LpIcons.x, primary = false) { box.hide() }),
        )
    }
}

/** What a login shows on the bar: its username, then its name when that differs,
 joined by a middle dot. Blank parts are left out.*/
private fun displayName(l: VaultWebLogin): String = listOfNotNull(
    l.username,
    l.name.takeIf { it != l.username },
).filter { it.isNotBlank() }.joinToString("  ·  ")

/** Each login rendered as "Name · username", falling back to the username, then the
 site, then "Saved login", and cut to 40 characters. Labels that came out identical
 get a "(n)" so two sign-ins are never one unlabeled button twice.*/
internal fun labels(logins: List<VaultWebLogin>, site: String): List<String> {
    // Example: name "Work" with username "ann" gives "Work · ann"; a blank name gives "ann"; both
    // blank with site "mail.example" gives "mail.example".
    val shown = logins.map { l ->
        val n = l.name.trim(); val u = l.username.trim()
        // Both parts are trimmed first, so a name equal to the username apart from surrounding
        // spaces counts as equal and is shown once.
        when {
            // The name and username are joined only when both are present and different.
            n.isNotEmpty() && u.isNotEmpty() && n != u -> "$n · $u"
            n.isNotEmpty() -> n
            u.isNotEmpty() -> u
            // The site is used only when both name and username are blank; with a blank site too,
            // the label is "Saved login".
            site.isNotBlank() -> site
            else -> "Saved login"
        }.let { if (it.length > 40) it.take(39) + "…" else it }
    }
    // Duplicate suffixes count earlier equal labels, so ["a", "b", "a"] becomes ["a (1)", "b", "a
    // (2)"]. A label that appears once is left as is. Cutting to 39 characters plus an ellipsis
    // happens before this step, so two long labels that differ only after the cut are also
    // numbered.
    return shown.mapIndexed { i, s ->
        if (shown.count { it == s } > 1) s + " (" + (shown.take(i + 1).count { it == s }) + ")" else s
    }
}

/* The login picker: a single button for one login, otherwise a dropdown list.*/
@Composable
internal fun PickBar(
    logins: List<VaultWebLogin>,
    site: String,
    /** Start with the list visible.*/
    startOpen: Boolean = false,
    pick: (String) -> Unit,
) {
    /* One login gets a single button that signs in with it.*/
    if (logins.size == 1) {
        // A single login skips the dropdown: one primary button labelled through labels, so it
        // still gets the site or "Saved login" fallback.
        Bar(
            tint = Lp.amber, icon = LpIcons.user,
            title = "Which login for this site?",
            line = "Tap one and it signs in by itself.",
            buttons = listOf(BarBtn(
                "Sign in as " + labels(logins, site)[0], LpIcons.user, primary = true,
            ) { pick(logins[0].id) }),
            stacked = true,
        )
        // The early return means the dropdown state below is only created when there are two or
        // more logins, or none.
        return
    }

    /* A dropdown of the logins; a search box joins it once there are more than
       PICK_SEARCH_OVER of them.*/
    var showAll by remember { mutableStateOf(startOpen) }
    // The search text is not keyed on the logins, so it survives closing and reopening the list
    // while the picker stays composed.
    var finder by remember { mutableStateOf("") }
    // Labels are recomputed only when the login list or site changes, and the filter below indexes
    // them in step with logins.
    val labels = remember(logins, site) { labels(logins, site) }
    val shape = RoundedCornerShape(12.dp)
    // The outer padding matches Bar, so the picker lines up with the other bars.
    Box(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .background(Look.palette.dim, shape)
                .border(1.dp, Lp.amber, shape)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Icon(LpIcons.user, contentDescription = null, tint = Lp.amber, modifier = Modifier.size(20.dp))
                Text("Sign in as:", color = Lp.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
                // This row acts as the dropdown trigger. It takes the remaining width, and each
                // tap flips showAll.
                Row(
                    Modifier
                        .weight(1f)
                        .heightIn(min = 40.dp)
                        .clip(Skin.input)
                        .background(Skin.field)
                        .border(1.dp, Skin.fieldEdge, Skin.input)
                        .clickable(role = Role.Button) { showAll = !showAll }
                        .padding(horizontal = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Text("Choose a login", modifier = Modifier.weight(1f), color = Lp.ink, fontSize = 14.sp, maxLines = 1)
                    // The description names the action a tap would take, open or close.
                    Icon(
                        if (showAll) LpIcons.chevronUp else LpIcons.chevronDown,
                        contentDescription = if (showAll) "Close the list" else "Open the list",
                        tint = Lp.muted,
                        modifier = Modifier.size(18.dp),
                    )
                }
            }
            // When closed, only the header row is drawn; no logins are listed.
            if (showAll) {
                // The search box appears only above PICK_SEARCH_OVER, so from six logins upward.
                if (logins.size > PICK_SEARCH_OVER) {
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .height(40.dp)
                            .clip(Skin.input)
                            .background(Skin.field)
                            .border(1.dp, Skin.fieldEdge, Skin.input)
                            .padding(start = 12.dp, end = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Icon(LpIcons.search, contentDescription = null, tint = Lp.faint, modifier = Modifier.size(16.dp))
                        Spacer(Modifier.width(8.dp))
                        BasicTextField(
                            value = finder,
                            onValueChange = { finder = it },
                            modifier = Modifier.weight(1f),
                            textStyle = TextStyle(color = Lp.ink, fontSize = 14.sp),
                            singleLine = true,
                            cursorBrush = SolidColor(Lp.cyan),
                            decorationBox = { inner ->
                                Box(contentAlignment = Alignment.CenterStart) {
                                    // The placeholder is drawn under the field's own content and
                                    // shows only while the text is empty.
                                    if (finder.isEmpty()) {
                                        Text("Search logins", color = Lp.faint, fontSize = 14.sp, maxLines = 1)
                                    }
                                    inner()
                                }
                            },
                        )
                    }
                }
                // The query applies only while the search box is shown. If the list shrinks to
                // five or fewer, leftover search text no longer filters anything.
                val shown = if (logins.size > PICK_SEARCH_OVER) finder.trim() else ""
                // A login matches case-insensitively on its label or its raw username. For
                // example, "ANN" matches "Work · ann", and a username hidden by a cut label still
                // matches.
                val indices = logins.indices.filter { i ->
                    shown.isEmpty() ||
                        labels[i].contains(shown, ignoreCase = true) ||
                        logins[i].username.contains(shown, ignoreCase = true)
                }
                // The list grows up to 220dp tall and then scrolls.
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(max = 220.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The empty message covers both a search with no hits and an empty login list.
                    if (indices.isEmpty()) {
                        Text("No login matches.", color = Lp.muted, fontSize = 13.sp, modifier = Modifier.padding(vertical = 10.dp))
                    }
                    // A tap sends the login id to pick; the dropdown is not closed here, so what
                    // shows next depends on the bar the filler sets.
                    indices.forEach { i ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 44.dp)
                                .clickable(role = Role.Button) { pick(logins[i].id) },
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            Icon(LpIcons.user, contentDescription = null, tint = Lp.cyan, modifier = Modifier.size(16.dp))
                            Text(labels[i], color = Lp.ink, fontSize = 14.sp, maxLines = 1)
                        }
                    }
                }
            }
        }
    }
}

/* A bar with an icon, a title, a line and its buttons. stacked puts each button on its
   own full-width line under the text.*/
@Composable
private fun Bar(
    tint: Color, icon: ImageVector, title: String, line: String,
    buttons: List<BarBtn>,
    stacked: Boolean = false,
) {
    val shape = RoundedCornerShape(12.dp)
    // BoxWithConstraints measures the width left inside the 12dp side padding, and that width
    // decides the layout below.
    BoxWithConstraints(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
    ) {
        /* Below 620dp the buttons go under the text instead of beside it.*/
        val wide = maxWidth >= 620.dp
        // The text block takes a modifier, so the wide layout can give it weight while the other
        // layouts give it the full width.
        val text: @Composable (Modifier) -> Unit = { modifier ->
            Row(modifier, verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = tint, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(title, color = Lp.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // The second line is skipped when empty, as displayName returns when username
                    // and name are both blank.
                    if (line.isNotEmpty()) {
                        Text(line, color = Lp.muted, fontSize = 12.sp)
                    }
                }
            }
        }
        // In this row the buttons keep their natural widths and sit side by side.
        val row: @Composable () -> Unit = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                buttons.forEach { b ->
                    PillButton(
                        text = b.text, icon = b.icon, onClick = b.go,
                        style = if (b.primary) PillStyle.PRIMARY else PillStyle.OUTLINED,
                    )
                }
            }
        }
        Column(
            Modifier
                .fillMaxWidth()
                .background(Look.palette.dim, shape)
                .border(1.dp, tint, shape)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The order of checks matters: stacked wins over wide. A bar without buttons, such as
            // the Working bar, falls through to text alone.
            when {
                // In the stacked layout each button is filled to the card's width, one per line.
                stacked && buttons.isNotEmpty() -> {
                    text(Modifier.fillMaxWidth())
                    Spacer(Modifier.height(8.dp))
                    Column(
                        Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        buttons.forEach { b ->
                            PillButton(
                                text = b.text, icon = b.icon, onClick = b.go,
                                modifier = Modifier.fillMaxWidth(),
                                style = if (b.primary) PillStyle.PRIMARY else PillStyle.OUTLINED,
                                fill = true,
                            )
                        }
                    }
                }
                // The wide layout puts the text on the left, weighted to take the slack, with the
                // buttons at the right.
                wide && buttons.isNotEmpty() -> Row(
                    Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    text(Modifier.weight(1f))
                    Spacer(Modifier.width(12.dp)); row()
                }
                else -> {
                    // The narrow layout puts the buttons in one row under the text.
                    text(Modifier.fillMaxWidth())
                    if (buttons.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        row()
                    }
                }
            }
        }
    }
}
