/*
 * Renders the security area of an expanded server card from the Controller's security doc for one
 * server, with live status used to build a CrowdSec tile when the doc yields no tiles.
 * SecurityGlanceBody first checks glanceShown, then builds the tile list and lays it out in one
 * row or two per row depending on the card width. Below the tiles it shows a callout for each new
 * SSH key and each new port, then any error and the sudo note. Key removal goes through a confirm
 * dialog held in the remembered removeKey. Results from accept and remove are written into the
 * remembered error text.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.health.GlanceTile
import org.zalvotix.admin.health.KeyChange
import org.zalvotix.admin.health.SecurityView
import org.zalvotix.admin.health.Tint
import org.zalvotix.admin.model.Server

/**
 * The glance part of the security UI: the tile strip and the inline callouts
 * shown inside a server card.
 */

private fun tintOf(t: Tint) = when (t) {
    // Maps each tint to a theme colour: CALM is green, NOTE is cyan and LOOK is amber.
    Tint.CALM -> Lp.green
    Tint.NOTE -> Lp.cyan
    Tint.LOOK -> Lp.amber
}

/**
 * Any id other than the three listed here, including an unknown one, gets the globe icon.
 */
private fun tileIcon(id: String): ImageVector = when (id) {
    "crowdsec" -> LpIcons.shield
    "keys" -> LpIcons.key
    "failed" -> LpIcons.lock
    else -> LpIcons.globe
}

/** One glance tile: icon and label, the value, and a short line under it. */
@Composable
private fun TileView(tile: GlanceTile, modifier: Modifier, onClick: (() -> Unit)? = null) {
    // The tint always colours the icon, but it colours the value text only on LOOK tiles; other
    // values use Color.Unspecified, so the style's own colour applies.
    val tint = tintOf(tile.tint)
    // Clickable only when the tile leads somewhere.
    Column(
        modifier.insetGlass()
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(tileIcon(tile.id), null, Modifier.size(16.dp), tint = tint)
            Spacer(Modifier.width(8.dp))
            OneLine(tile.label, MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.height(6.dp))
        OneLine(
            tile.value,
            MaterialTheme.typography.titleLarge.copy(fontSize = 22.sp, lineHeight = 26.sp),
            color = if (tile.tint == Tint.LOOK) tint else Color.Unspecified,
        )
        Spacer(Modifier.height(4.dp))
        // The sub line may wrap to two lines; the caller's equalHeight keeps tiles level when
        // their sub lines differ in length.
        Text(tile.sub, color = Lp.faint, maxLines = 2, style = MaterialTheme.typography.bodySmall)
    }
}

/** Whether the security area shows for [s]. */
fun glanceShown(c: Controller, s: Server): Boolean =
    c.settings.statusChecks && c.hasSsh(s) && c.security.doc(s) != null

/** Whether the security doc for [s] has anything worth a look. */
fun glanceLook(c: Controller, s: Server): Boolean = c.security.doc(s)?.let(SecurityView::needsLook) ?: false

/**
 * The area inside the expanded server card: the tile row, then the callouts
 * for new SSH keys and new ports, then any error or sudo note.
 */
@Composable
fun SecurityGlanceBody(c: Controller, s: Server) {
    // Returns before any remember call, so while the area is hidden no removeKey or error state is
    // kept, and both start fresh when it shows again.
    if (!glanceShown(c, s)) return
    val hub = c.security
    // glanceShown has just required this doc to be non-null, though it is still typed nullable, so
    // the ?. guards below remain.
    val doc = hub.doc(s)
    val scope = rememberCoroutineScope()
    // Holds the key waiting for confirmation; while it is non-null, the ConfirmDialog at the
    // bottom is shown.
    var removeKey by remember { mutableStateOf<KeyChange?>(null) }
    // Holds the last failure message; an empty string means no error, because calls return a
    // nullable message that is mapped to "".
    var error by remember { mutableStateOf("") }

    Column {
        VSpace(12)
        // Without doc tiles, a CrowdSec tile is built from the live status.
        val tiles = (doc?.let(SecurityView::tiles)
            ?: listOfNotNull(c.status[s.id]?.lp?.takeIf { it.crowdsecInstalled == true }?.let { lp ->
                val stopped = lp.crowdsecRunning != true
                // Built only when the live status reports crowdsecInstalled == true. For example,
                // a running CrowdSec with 3 decisions and null alerts shows 3, Blocked and "0
                // alerts in 24 hours" with CALM. A crowdsecRunning of null or false shows Stopped
                // with LOOK.
                GlanceTile(
                    "crowdsec",
                    if (stopped) "Stopped" else (lp.crowdsecDecisions ?: 0).toString(),
                    if (stopped) "CrowdSec" else "Blocked",
                    if (stopped) "It is not protecting this server right now"
                    else "${lp.crowdsecAlerts24h ?: 0} alerts in 24 hours",
                    if (stopped) Tint.LOOK else Tint.CALM,
                )
            }))
            .map {
                // Swaps the tile only when the doc says csInstalled is exactly false and blocks
                // can be made from here. A null doc gives null, which is not false, so the tile is
                // kept as it is.
                if (it.id != "crowdsec" || doc?.csInstalled != false || !c.blocks.canBlock(s)) return@map it
                // CrowdSec is not installed: show the blocks made from here instead.
                val n = c.blocks.mineFor(s).size
                // The value is the count from mineFor; the sub line comes from blocksWith, or
                // "Blocked by you" when blocksWith returns null.
                GlanceTile("crowdsec", "$n", "Blocked", c.blocks.blocksWith(s) ?: "Blocked by you", Tint.CALM)
            }
        // One shared height state for every tile in either layout, so all tiles match the tallest
        // one.
        val eq = rememberEqualHeight()
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Where a tile leads when tapped: the blocks panel for CrowdSec,
            // the failed logins for repeat offenders, else nowhere.
            val tap: (GlanceTile) -> (() -> Unit)? = { t ->
                when {
                    // The branch value is itself a lambda: show runs at once and load runs in the
                    // coroutine scope. This applies when blocks are possible from here, or when
                    // the doc shows CrowdSec installed and running.
                    t.id == "crowdsec" && (c.blocks.canBlock(s) || doc != null && doc.csInstalled && doc.csRunning) ->
                        { { c.blocks.show(s); scope.launch { c.blocks.load(s) } } }
                    // A null doc makes isNullOrEmpty true, so the failed tile is tappable only
                    // when failedByIp has entries.
                    t.id == "failed" && !doc?.failedByIp.isNullOrEmpty() -> { { c.blocks.failedFor = s.id } }
                    else -> null
                }
            }
            // A card 700dp wide puts all tiles in one row; one 500dp wide pairs them.
            if (maxWidth >= 640.dp) {
                // Side by side on a wide card.
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    for (t in tiles) TileView(t, Modifier.weight(1f).equalHeight(eq), tap(t))
                }
            } else {
                // Two per row.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    for (pair in tiles.chunked(2)) Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (t in pair) TileView(t, Modifier.weight(1f).equalHeight(eq), tap(t))
                        // With three tiles, chunked gives [a, b] and [c]; this spacer takes the
                        // empty half so c stays half width and does not stretch.
                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                    }
                }
            }
        }

        // New SSH key: accept it or remove it.
        doc?.keysAdded?.forEach { k ->
            VSpace(10)
            // One box per new key, each with its own buttons.
            EntryBox(false) {
                Text("New SSH key: ${k.label}. Was this you?", color = Lp.strong, style = MaterialTheme.typography.bodyMedium)
                VSpace(8)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // accept takes only the server, not the key. A null result clears error; a
                    // message is shown by the note below.
                    PillButton("Yes, it's mine", LpIcons.checkCircle, { scope.launch { error = hub.accept(s) ?: "" } }, Modifier.weight(1f), PillStyle.POSITIVE, fill = true)
                    // Only marks the key; nothing is removed until the dialog is confirmed.
                    PillButton("No, remove it", LpIcons.trash, { removeKey = k }, Modifier.weight(1f), PillStyle.DANGER, fill = true)
                }
            }
        }

        // New port: accept it or open the health section.
        doc?.portsNew?.forEach { pt ->
            VSpace(10)
            EntryBox(false) {
                Text("New port ${pt.port} is open. Is this expected?", color = Lp.strong, style = MaterialTheme.typography.bodyMedium)
                VSpace(8)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The same accept call as for keys.
                    PillButton("Yes, it's fine", LpIcons.checkCircle, { scope.launch { error = hub.accept(s) ?: "" } }, Modifier.weight(1f), PillStyle.POSITIVE, fill = true)
                    // Only navigates to the health section; no state changes here.
                    PillButton("Look", LpIcons.eye, { c.openSection(s, ServerSection.HEALTH) }, Modifier.weight(1f), PillStyle.TONAL, fill = true)
                }
            }
        }

        // The error note comes after all callouts.
        if (error.isNotBlank()) { VSpace(8); NoteLine(error, Lp.amber, LpIcons.warn) }
        // The server's sudo note, when there is one.
        c.caps.of(s)?.sudoNote?.let { VSpace(8); NoteLine(it, Lp.amber, LpIcons.warn) }
    }

    // Remove — never instant, the name and the effect are shown first.
    removeKey?.let { k ->
        ConfirmDialog(
            "Remove this key?",
            "${k.label} will no longer be able to log in to ${s.name}. If it was yours, you can add it again later.",
            "Remove",
            {
                // Cleared first so the dialog closes while the removal is still running.
                removeKey = null
                scope.launch {
                    // The removal's result replaces any earlier error, and a null result clears
                    // it.
                    error = c.bank.removeKey(s, k.fingerprint) ?: ""
                    // Polls after the remove whatever its outcome, so the doc and callouts are
                    // refreshed.
                    hub.poll(s, true)
                }
            },
            onDismiss = { removeKey = null },
        )
    }
}
