/*
 * Shows a server that was moved away, with where it went and a single remove action guarded by a
 * confirmation dialog. One body lambda is built once and placed in one of two layouts: on narrow
 * screens, a header with a back action above a scrolling column; otherwise, a centred scrolling
 * column capped at 900 dp. The controller's serverMove hub supplies the kept-old record, the moved
 * tag and any message, and it carries out the removal.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import androidx.compose.ui.draw.alpha

/**
 * The old server left behind after a move. Shows the "Moved" tag and where it moved to,
 * and offers one action only: removing it.
 */
@Composable
fun MovedServerPage(c: Controller, s: Server, moved: Server, narrow: Boolean) {
    val hub = c.serverMove
    // May be null, and then the confirmation dialog below is never shown, even after Remove is
    // tapped.
    val kept = hub.keptOld(s.id)
    // Held with remember so the open-dialog flag survives recomposition.
    val asking = remember { mutableStateOf(false) }

    // Shared by both layouts so the narrow and wide pages show the same cards.
    val body: @Composable ColumnScope.() -> Unit = {
        if (!narrow) {
            TopicBlock(
                s.name, "The old server", LpIcons.server,
                art = TopicArt.server, tag = "Moved", artHeight = 112.dp,
                logo = { ServerIcon(s, 34.dp, modifier = Modifier.alpha(0.5f)) },
            )
        }
        LpCard {
            CardTitle(
                LpIcons.bothWays, "Moved to ${moved.name}",
                MovedWords.keptLine(kept?.keptUntil ?: 0L, c.p.now()),
            )
            Column(Modifier.padding(top = Dim.headerGap), verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                PillButton("Remove", LpIcons.trash, { asking.value = true }, Modifier.fillMaxWidth(),
                    style = PillStyle.DANGER)
            }
        }
        hub.message.takeIf { it.isNotBlank() }?.let { NoteLine(it, Lp.red, LpIcons.warn) }
    }

    if (narrow) {
        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            Page {
                Header(s.name, hub.movedTag(s), { c.goBack() }, LpIcons.bothWays)
                // weight(1f) gives the scroll area whatever height is left under the header.
                Column(Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(
                    horizontal = Spacing.pagePadding, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(Spacing.cardGap), horizontalAlignment = Alignment.Start,
                    content = body)
            }
        }
    } else {
        Box(Modifier.fillMaxSize().verticalScroll(rememberPaneScroll()), contentAlignment = Alignment.TopCenter) {
            Column(Modifier.widthIn(max = 900.dp).fillMaxWidth()
                .padding(start = 32.dp, top = 28.dp, end = 32.dp, bottom = 28.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap), horizontalAlignment = Alignment.Start,
                content = body)
        }
    }

    // The dialog needs both the flag and a kept record, because the confirm action deletes by
    // kept.id.
    if (asking.value && kept != null) {
        ConfirmDialog(
            "Remove ${s.name}?", MovedWords.removeBody(s.name), "Remove",
            onConfirm = { asking.value = false; hub.deleteOld(kept.id, removeNow = false); c.goBack() },
            onDismiss = { asking.value = false },
        )
    }
}
