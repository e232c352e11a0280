package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * The dashboard: the server's blocks as cards, in one or two columns depending on the available
 * width. In edit mode a note is shown above the cards and the cards can be moved.
 */
@Composable
fun Dashboard(
    c: Controller,
    s: Server,
    blocks: List<DashBlock>,
    reveal: BringIntoViewRequester,
    dashDragging: Boolean,
) {
    // With no blocks, nothing is drawn, not even the edit note.
    if (blocks.isEmpty()) return
    val editing = c.dashEditing == s.id

    // One BringIntoViewRequester per block, so cards can be scrolled into view.
    val requesters = remember { HashMap<String, BringIntoViewRequester>() }

    // Drag state shared by all cards.
    val dash = remember { DashDrag() }

    val byKey = blocks.associateBy { it.key }
    val sectionGap = Arrangement.spacedBy(Spacing.rowGap)
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (dashDragging) Modifier.alpha(0.5f) else Modifier),
        verticalArrangement = sectionGap,
        horizontalAlignment = Alignment.Start,
    ) {
        if (editing) EditNote()
        // Two cards sit side by side only when the available width reaches [twoColumnsFrom].
        LookBoxWithConstraints(Modifier.fillMaxWidth()) {
            val twoColumns = maxWidth >= twoColumnsFrom
            val plan = Dash.plan(blocks.map { it.key }, c.settings)

            /** Saves `next` if its order or columns differ from `plan`. */
            fun change(plan: DashPlan, controller: Controller, next: DashPlan) {
                // Moves that leave both order and columns unchanged are not saved, so a no-op
                // click or drop writes nothing.
                if (next.order != plan.order || next.cols != plan.cols) {
                    saveDash(controller, next)
                }
            }

            @Composable
            fun cardFor(key: String) {
                // Plan keys with no matching block are skipped rather than drawn empty.
                val block = byKey[key] ?: return
                // Requesters persist across recompositions, so each block keeps the same one;
                // entries are never removed.
                val bringIntoViewRequester = requesters.getOrPut(key) { BringIntoViewRequester() }
                // A block with no saved column goes in the first one.
                val column = plan.cols[key] ?: 0
                // Each callback is remembered against the current plan, so a move is computed from
                // the order on screen, not a stale one. onOtherCol skips twoColumns because it
                // does not use it.
                val onUp: () -> Unit = remember(plan, c, key, twoColumns) {
                    { change(plan, c, plan.step(key, -1, twoColumns)) }
                }
                val onDown: () -> Unit = remember(plan, c, key, twoColumns) {
                    { change(plan, c, plan.step(key, 1, twoColumns)) }
                }
                val onOtherCol: () -> Unit = remember(plan, c, key) {
                    { change(plan, c, plan.otherColumn(key)) }
                }
                val onDrop: (String, Boolean) -> Unit = remember(plan, c, key, twoColumns) {
                    { target, insertBefore ->
                        change(plan, c, plan.moveOnto(key, target, insertBefore, twoColumns))
                    }
                }
                // Only the "apps" card also carries the caller's reveal requester, so the caller
                // can scroll that card into view.
                DashBlockCard(
                    c,
                    block,
                    editing,
                    twoColumns,
                    column,
                    dash,
                    Modifier
                        .bringIntoViewRequester(bringIntoViewRequester)
                        .then(
                            if (key == "apps") Modifier.bringIntoViewRequester(reveal)
                            else Modifier
                        ),
                    onUp,
                    onDown,
                    onOtherCol,
                    onDrop,
                )
            }

            if (twoColumns) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(Spacing.rowGap),
                    verticalAlignment = Alignment.Top,
                ) {
                    for (column in 0..1) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = sectionGap,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // key(blockKey) ties each card's composition state to its block rather
                            // than its position, so reordering moves the state with the card.
                            plan.column(column).forEach { blockKey -> key(blockKey) { cardFor(blockKey) } }
                        }
                    }
                }
            } else {
                Column(
                    Modifier,
                    verticalArrangement = sectionGap,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // In one column the plan's overall order is shown and its column assignments
                    // are ignored, though they stay saved.
                    plan.order.forEach { blockKey -> key(blockKey) { cardFor(blockKey) } }
                }
            }
        }
        if (editing) Spacer(Modifier.height(96.dp))
    }
}
