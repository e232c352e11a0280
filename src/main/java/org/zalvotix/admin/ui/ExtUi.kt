/*
 * Renders edition content supplied through the controller's ext hub: full pages, server tabs,
 * cards, rail rows and settings sections. Each composable asks c.ext for the items that apply,
 * often filtered for one server. It builds a context with hub.context and hands that context and
 * its ColumnScope to the item's own content lambda. Action rows call c.ext.ask, and
 * ExtActionDialog shows while c.ext.asking is non-null, ending in confirmAsk or cancelAsk. Pages
 * are reached through ids carried in Screen.Ext, and settings sections through page keys starting
 * with "ext:".
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.api.EditionCard
import org.zalvotix.admin.api.ExtAction
import org.zalvotix.admin.api.ExtCard
import org.zalvotix.admin.api.ExtDanger
import org.zalvotix.admin.api.ExtPage
import org.zalvotix.admin.api.ExtServerTab
import org.zalvotix.admin.api.ExtSettingsSection
import org.zalvotix.admin.api.ExtTone
import org.zalvotix.admin.api.ExtWhere
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server

/**
 * Marks page keys that refer to an edition settings section; extSettingsOf strips the same text
 * before looking the section up.
 */
const val EXT_PAGE_PREFIX = "ext:"

/**
 * The when is an expression with no else branch, so every tone needs a branch here; the colors are
 * used for tab chip tags.
 */
fun extToneColor(t: ExtTone): Color = when (t) {
    ExtTone.GOOD -> Lp.green
    ExtTone.WARN -> Lp.amber
    ExtTone.BAD -> Lp.red
    ExtTone.INFO -> Lp.cyan
}

@Composable
fun ExtPageScreen(c: Controller, s: Screen.Ext) {
    val hub = c.ext
    val page = hub.page(s.id)
    Column(Modifier.fillMaxSize()) {
        Page {
            // A blank sub becomes null so Header can omit it; the back lambda is remembered per
            // controller so Header gets the same instance across recompositions.
            Header(page?.title ?: "Page not found", page?.sub?.ifBlank { null }, onBack = remember(c) { { c.goBack() } }, icon = page?.icon ?: LpIcons.grid)
            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (page != null) {
                    // Built once per id and arg pair with no server; a new arg for the same page
                    // builds a fresh context.
                    val ctx = remember(s.id, s.arg) { hub.context(null, s.arg) }
                    // The column's scope is passed explicitly so page content can use ColumnScope
                    // modifiers.
                    page.content(this@Column, ctx)
                } else {
                    EditionCard { Text("This page isn't installed.", color = Lp.muted, style = MaterialTheme.typography.bodyMedium) }
                }
            }
        }
    }
}

// Body of an edition server tab: its content, then its actions for the server.
@Composable
fun ColumnScope.ExtTabBody(c: Controller, s: Server, tab: ExtServerTab) {
    val hub = c.ext
    // The view and context are both tied to this server, and the context is remembered only by
    // s.id.
    tab.content(this, hub.view(s), remember(s.id) { hub.context(s) })
    // actionsFor narrows the tab's declared actions to those for this server; an empty result
    // hides the whole Actions card.
    val actions = hub.actionsFor(s, tab.actions)
    if (actions.isNotEmpty()) LpCard {
        CardTitle(LpIcons.bolt, "Actions", "Each one asks first")
        ExtActionRows(c, s, actions)
    }
}

@Composable
fun ExtActionRows(c: Controller, s: Server, actions: List<ExtAction>) {
    // The first row is highlighted; danger actions get the warn icon and red tint unless they
    // bring their own icon.
    actions.forEachIndexed { i, a ->
        NavRow(
            icon = a.icon ?: if (a.danger == ExtDanger.DANGER) LpIcons.warn else LpIcons.bolt,
            title = a.label,
            summary = a.about.ifBlank { null },
            onClick = remember(c, s, a) { { c.ext.ask(s, a) } },
            highlighted = i == 0,
            tint = if (a.danger == ExtDanger.DANGER) Lp.red else Lp.cyan,
        )
    }
}

/** The confirm dialog for the edition action being asked about; renders nothing when none is.
 * Danger actions get the danger style. */
@Composable
fun ExtActionDialog(c: Controller) {
    // Returns early when nothing is pending, so a parent can always include this dialog.
    val a = c.ext.asking ?: return
    val action = a.action
    val danger = action.danger == ExtDanger.DANGER
    LpDialog(
        title = "${action.label}?",
        onDismiss = remember(c) { { c.ext.cancelAsk() } },
        footer = {
            PillButton(
                if (danger) "Run it anyway" else "Run it", if (danger) LpIcons.warn else LpIcons.check,
                style = if (danger) PillStyle.DANGER else PillStyle.POSITIVE,
                onClick = remember(c) { { c.ext.confirmAsk() } },
            )
        },
    ) {
        // A blank about falls back to a generic line naming the target server.
        Facts(text = action.about.ifBlank { null } ?: "This runs a command on ${a.server.name}.", icon = LpIcons.terminal)
        EntryBox(dense = false) {
            Text("On ${a.server.name}:", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            // Shows the exact command text so the user sees what will run.
            Text(action.command, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
        }
    }
}

// ── Edition cards ──────────────────────────────────────────────────────────────

/** One edition card inside the stock LpCard; its actions for the server render as rows below
 * its content, asking before acting. */
@Composable
fun ExtCardView(c: Controller, card: ExtCard, s: Server?) {
    // s may be null for cards not tied to a server; the context is remembered per server id and
    // card id.
    val ctx = remember(s?.id, card.id) { c.ext.context(s) }
    LpCard {
        if (card.title != null) {
            CardTitle(card.icon ?: LpIcons.grid, card.title, card.sub)
            VSpace(8)
        }
        card.content(this, ctx)
        // Actions need a server, so with s null the list is empty and the s!! below is reached
        // only with a non-null s.
        val actions = if (s != null) c.ext.actionsFor(s, card.actions) else emptyList()
        if (actions.isNotEmpty()) {
            VSpace(8)
            ExtActionRows(c, s!!, actions)
        }
    }
}

// Every edition card for the server overview, each keyed by its card id.
@Composable
fun ExtOverviewCards(c: Controller, s: Server) {
    // key(card.id) keeps each card's remembered state attached to that card when the list changes
    // order or length.
    for (card in c.ext.cardsFor(ExtWhere.SERVER_OVERVIEW, s)) key(card.id) {
        ExtCardView(c, card, s)
    }
}

// A card listing the editions' top pages. No pages → nothing rendered.
@Composable
fun ExtPagesCard(c: Controller) {
    val pages = c.ext.topPages()
    // No top pages means no card at all, not an empty one.
    if (pages.isEmpty()) return
    LpCard {
        CardTitle(LpIcons.grid, "More from ${Brand.shortName}")
        pages.forEachIndexed { i, p ->
            NavRow(
                icon = p.icon,
                title = p.title,
                summary = p.sub.ifBlank { null },
                onClick = remember(c, p) { { c.openExt(p.id) } },
                highlighted = i == 0,
            )
        }
    }
}

// One rail row for an edition page, highlighted while that page is open.
@Composable
fun ExtRailRow(c: Controller, p: ExtPage) {
    // Any screen that is not Screen.Ext yields null, which never equals a page id.
    val selected = (c.screen as? Screen.Ext)?.id == p.id
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { c.openExt(p.id) }
            .then(if (selected) Modifier.background(Lp.cyanSoft) else Modifier)
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(p.icon, null, tint = if (selected) Lp.cyan else Lp.muted, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(12.dp))
        Text(p.title, style = MaterialTheme.typography.bodyLarge.copy(fontSize = 15.sp), maxLines = 1, modifier = Modifier.weight(1f))
    }
}

// ── Edition server tabs ────────────────────────────────────────────────────────

// One tab row: badge, title, sub and chip. Compact drops the sub and the arrow, and keeps a chip
// only as its leading number ("!" otherwise).
@Composable
fun ExtTabRow(c: Controller, s: Server, tab: ExtServerTab, compact: Boolean) {
    // Only the first chip the hub gives for this tab is shown.
    val active = c.extTab == tab.id; val chip = c.ext.chipsFor(s, tab.id).firstOrNull()
    Row(Modifier.heightIn(min = 34.dp), verticalAlignment = Alignment.CenterVertically) {
        IconBadge(tab.icon, if (active) Lp.accent else Lp.cyan, size = if (compact) 28.dp else 34.dp)
        Spacer(Modifier.width(if (compact) 8.dp else 12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                tab.title,
                style = (if (compact) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge).copy(color = Lp.strong, fontWeight = FontWeight.SemiBold),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (!compact && tab.sub.isNotBlank()) Text(tab.sub, style = MaterialTheme.typography.bodySmall, color = Lp.muted, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (chip != null) {
            Spacer(Modifier.width(6.dp))
            var label = chip.text
            // Compact keeps the first word only if it is all digits: "3 errors" becomes "3", while
            // "Needs update" becomes "Needs" and then "!". An empty chip text stays empty, since
            // all() is true for an empty string.
            if (compact) { label = label.substringBefore(' '); if (!label.all { it.isDigit() }) label = "!" }
            Tag(label, extToneColor(chip.tone))
        }
        // The arrow appears only in the full layout.
        if (!compact) { Spacer(Modifier.width(8.dp)); Icon(LpIcons.arrowRight, null, tint = Lp.faint, modifier = Modifier.size(18.dp)) }
    }
}

// The server's edition tabs, one card per group; the active tab is outlined and a tap picks it.
@Composable
fun ExtTabCards(c: Controller, s: Server, compact: Boolean, pick: (ExtServerTab) -> Unit) {
    for ((group, list) in c.ext.tabGroups(s)) {
        LpCard {
            // Only the "Extras" group gets a subtitle naming the brand.
            CardTitle(LpIcons.grid, group, if (group == "Extras") "From ${Brand.shortName}" else null)
            list.forEachIndexed { i, t ->
                val shape = RoundedCornerShape(14.dp)
                // Clipping first keeps the border and the click ripple inside the rounded shape;
                // only the active tab gets the 1.5dp accent outline.
                val cue = Modifier.clip(shape).then(if (c.extTab == t.id) Modifier.border(1.5.dp, Lp.accent, shape) else Modifier)
                // Role.Tab lets accessibility services announce the entry as a tab; the lambda is
                // remembered per pick and tab.
                EntryBox(first = i == 0, modifier = cue.clickable(onClick = remember(pick, t) { { pick(t) } }, role = Role.Tab)) { ExtTabRow(c, s, t, compact) }
            }
        }
    }
}

// ── Edition settings sections ──────────────────────────────────────────────────

fun extSettingsOf(c: Controller, page: String): ExtSettingsSection? =
    if (page.startsWith("ext:")) c.ext.settingsSection(page.removePrefix("ext:")) else null

/** Renders an edition settings section's content with a context remembered per section id. */
@Composable
fun ColumnScope.ExtSettingsContent(c: Controller, sec: ExtSettingsSection) {
    // Settings sections have no server, so the context is built with null and kept while the
    // section id is unchanged.
    val ctx = remember(sec.id) { c.ext.context(null) }
    // The caller's ColumnScope is passed through so the section lays out inside the settings
    // column.
    sec.content(this, ctx)
}
