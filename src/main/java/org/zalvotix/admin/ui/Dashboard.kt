/*
 * Turns a server's tile rows and status lines into dashboard blocks, then draws them as cards in
 * one or two columns. dashBlocks wires every chip and header tap back to the controller, folds the
 * Software line's chips into the Details tile and appends the status blocks after the tiles.
 * Dashboard asks Dash.plan for an order and column map built from the block keys and the settings,
 * and gives each card the callbacks that compute a new DashPlan; saveDash writes it into the
 * settings, and the next composition plans again from them. All cards share one DashDrag, which
 * holds the dragged key, the pointer and every card's bounds in the root, and DragHandle reads it
 * to find the card under the finger. Each block's tiles-or-chips choice is kept in
 * settings.dashViews.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.positionInRoot
import org.zalvotix.admin.app.ServerSection
import androidx.compose.foundation.layout.heightIn
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.health.BsPerson
import androidx.compose.ui.platform.testTag

// The dashboard blocks in the order they show: the tiles, then the status blocks
// (minus the Software line). Each block's chips carry their own actions.
fun dashBlocks(
    c: Controller,
    s: Server,
    mine: List<ThisRow>,
    go: (ChipTarget) -> Unit,
): List<DashBlock> {
    // One block per row of mine, in the same order; only the row keyed "apps" gets an extra
    // section, a tail and the added chips.
    val tiles =
        mine.map { row ->
            // The extra section shown under the Apps row's chips: BsUsersExtra on a
            // backup server, AppsUsersExtra everywhere else.
            val extra: (@Composable () -> Unit)? =
                if (row.key == "apps") {
                    {
                        // This check sits inside the composable lambda, so it runs each time the
                        // extra section composes, not once when dashBlocks builds the list.
                        if (c.backupServers.isBackupServer(s)) {
                            BsUsersExtra(c, s)
                        } else {
                            AppsUsersExtra(c, s)
                        }
                    }
                } else {
                    // A null extra makes DashBlockCard skip the extra section and its spacer.
                    null
                }
            // The plain block: open stays null when the row opens nothing, so the header is
            // neither clickable nor shows the arrow; tap gives null for a chip with no target, so
            // that chip is not tappable.
            val base =
                DashBlock(
                    row.key,
                    row.icon,
                    row.title,
                    row.chips,
                    open = row.opens?.let { target -> { go(target) } },
                    tap = { chip -> chip.target?.let { target -> { go(target) } } },
                    extra = extra,
                    // The Apps tile always carries this fixed list of targets.
                    tail =
                        if (row.key == "apps") {
                            // DashBlockCard draws the chips whose target is in this list after all
                            // other chips, in this exact order, so the INVITE and ADD_DEVICE chips
                            // added below always land at the end of the tile.
                            listOf(
                                ChipTarget.APPS,
                                ChipTarget.LOGINS,
                                ChipTarget.PEOPLE,
                                ChipTarget.INVITE,
                                ChipTarget.ADD_DEVICE,
                            )
                        } else {
                            // Without a tail, every chip of the tile goes into the colour-sorted
                            // main group.
                            emptyList()
                        },
                )
            // The Apps tile gets two more chips: "Add an admin" on a backup server reached
            // over SSH with a backup doc, else "Invite user" where this admin may invite;
            // "Add device" comes with either.
            when {
                // The conditions short-circuit left to right, so doc(s) is only asked for a backup
                // server with SSH. A backup server that fails the SSH or doc test can still fall
                // into the next branch if canInvite allows it.
                row.key == "apps" && c.backupServers.isBackupServer(s) && c.hasSsh(s) && c.backupServers.doc(s) != null ->
                    DashBlock(
                        base.key,
                        base.icon,
                        base.title,
                        base.chips +
                            StatusChip(
                                "Add an admin",
                                LpIcons.userPlus,
                                Lp.green,
                                target = ChipTarget.INVITE,
                                label = "Users",
                                value = "Add an admin",
                            ) +
                            StatusChip(
                                "Add device",
                                LpIcons.phone,
                                Lp.green,
                                target = ChipTarget.ADD_DEVICE,
                                label = "Devices",
                                value = "Add device",
                            ),
                        open = base.open,
                        tap = base.tap,
                        extra = base.extra,
                        tail = base.tail,
                    )
                // Same shape as the branch above; only the first chip's text changes. Both added
                // chips target tail entries, so they show in the tail group rather than among the
                // sorted chips.
                row.key == "apps" && c.inviteWizard.canInvite(s) ->
                    DashBlock(
                        base.key,
                        base.icon,
                        base.title,
                        base.chips +
                            StatusChip(
                                "Invite user",
                                LpIcons.userPlus,
                                Lp.green,
                                target = ChipTarget.INVITE,
                                label = "Users",
                                value = "Invite user",
                            ) +
                            StatusChip(
                                "Add device",
                                LpIcons.phone,
                                Lp.green,
                                target = ChipTarget.ADD_DEVICE,
                                label = "Devices",
                                value = "Add device",
                            ),
                        open = base.open,
                        tap = base.tap,
                        extra = base.extra,
                        tail = base.tail,
                    )
                else -> base
            }
        }
    // The status lines' order becomes the order of the blocks that follow the tiles.
    val lines = statusLines(c, s)
    // The Software line gets no block of its own; its chips join the Details tile.
    val software = lines.find { it.title == "Software" }
    // Removal is by identity, so only the first line titled "Software" is dropped; a second one
    // would still get its own block. The key is the lowercased title, so "Security" becomes
    // "security", which STATE_BLOCKS matches. why is kept only when the line's mark is neither
    // NONE nor GOOD.
    val statusBlocks =
        lines.filter { it !== software }.map { line ->
            DashBlock(
                key = line.title.lowercase(),
                icon = line.icon,
                title = line.title,
                chips = line.chips,
                summary = line.summary,
                why = line.why.takeIf { it != null && line.mark != StatusLine.Mark.NONE && line.mark != StatusLine.Mark.GOOD },
                mark = line.mark,
                open = { c.openSection(s, line.section) },
                tap = { chip ->
                    // A chip hopping to another server (a second device) selects it.
                    chip.toServer?.let { name -> { c.select(name) } }
                        ?: chip.target?.let { chipTarget -> { go(chipTarget) } }
                        // The uptime chip opens the uptime view.
                        ?: if (chip.toUptime) {
                            { c.health.showUptime(s) }
                        } else {
                            // Reached only when the chip has no toServer, no target and no uptime
                            // flag; if opens is also null the whole chain yields null and the chip
                            // is not tappable.
                            chip.opens?.let { section -> { c.openSection(s, section) } }
                        }
                },
            )
        }
    // Software's chips follow the Details chips; a tap the Details tile does not handle
    // opens the chip's own section.
    return tiles.map { tile ->
        if (tile.key == "details" && software != null) {
            // The Details tile is rebuilt with Software's chips appended, so they fall in its main
            // group and get sorted by colour with the rest. Its tap first tries the tile's own
            // target-based handler and only then the chip's section.
            DashBlock(
                tile.key,
                tile.icon,
                tile.title,
                tile.chips + software.chips,
                tile.summary,
                tile.why,
                tile.mark,
                tile.open,
                tap = { chip -> tile.tap(chip) ?: chip.opens?.let { section -> { c.openSection(s, section) } } },
            )
        } else {
            // Every other tile passes through unchanged; the status blocks are then appended after
            // all tiles.
            tile
        }
    } + statusBlocks
}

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
    // With no blocks nothing at all is drawn, not even the edit note.
    if (blocks.isEmpty()) return
    // Edit mode is per server: only the server whose id matches dashEditing shows the arrows,
    // handles and dashed borders.
    val editing = c.dashEditing == s.id

    // One BringIntoViewRequester per block, so cards can be scrolled into view.
    val requesters = remember { HashMap<String, BringIntoViewRequester>() }

    // Drag state shared by all cards.
    val dash = remember { DashDrag() }

    // If two blocks share a key, the later one wins here, and cardFor draws it for both positions
    // in the plan.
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
            // Recomputed on each composition; after saveDash updates the settings, the next pass
            // yields the new order.
            val plan = Dash.plan(blocks.map { it.key }, c.settings)

            /** Saves `next` if its order or columns differ from `plan`. */
            fun change(plan: DashPlan, controller: Controller, next: DashPlan) {
                // Skips the settings write when a move changes nothing, for example stepping the
                // top block up.
                if (next.order != plan.order || next.cols != plan.cols) {
                    saveDash(controller, next)
                }
            }

            @Composable
            fun cardFor(key: String) {
                // A key the plan lists but no block has draws nothing.
                val block = byKey[key] ?: return
                // Requesters live in a remembered map keyed by block key, so a card keeps the same
                // requester across recompositions; entries are only ever added.
                val bringIntoViewRequester = requesters.getOrPut(key) { BringIntoViewRequester() }
                // A block the plan gives no column sits in column 0, which makes its move-across
                // arrow point right.
                val column = plan.cols[key] ?: 0
                // Keyed on plan, so the lambdas are rebuilt once a saved change produces a new
                // plan; otherwise they would compute steps from an old order. -1 moves up and 1
                // moves down.
                val onUp: () -> Unit = remember(plan, c, key, twoColumns) {
                    { change(plan, c, plan.step(key, -1, twoColumns)) }
                }
                val onDown: () -> Unit = remember(plan, c, key, twoColumns) {
                    { change(plan, c, plan.step(key, 1, twoColumns)) }
                }
                // Not keyed on twoColumns because otherColumn does not take it.
                val onOtherCol: () -> Unit = remember(plan, c, key) {
                    { change(plan, c, plan.otherColumn(key)) }
                }
                // The second argument is what DragHandle reports: whether the pointer was below
                // the centre of the card it is over.
                val onDrop: (String, Boolean) -> Unit = remember(plan, c, key, twoColumns) {
                    { target, insertBefore ->
                        change(plan, c, plan.moveOnto(key, target, insertBefore, twoColumns))
                    }
                }
                // The arguments are positional: onUp and onDown arrive in DashBlockCard as
                // onDragStart and onDragEnd, which it hands to DragHandle's up and down arrows;
                // onOtherCol drives the move-across arrow. The Apps card also takes the caller's
                // reveal requester, so outside code can scroll it into view.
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
                    // Each of the two columns takes half the width through weight 1f, and
                    // plan.column gives the keys for that side.
                    for (column in 0..1) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = sectionGap,
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // key(blockKey) keeps each card's remembered state, such as its
                            // measured width and handle offset, with its block when blocks move.
                            plan.column(column).forEach { blockKey -> key(blockKey) { cardFor(blockKey) } }
                        }
                    }
                }
            } else {
                // In a single column the column map is ignored and cards follow plan.order.
                Column(
                    Modifier,
                    verticalArrangement = sectionGap,
                    horizontalAlignment = Alignment.Start,
                ) {
                    plan.order.forEach { blockKey -> key(blockKey) { cardFor(blockKey) } }
                }
            }
        }
        if (editing) Spacer(Modifier.height(96.dp))
    }
}

// Draws the edit-note banner: a bordered row with an edit icon and a hint line.
@Composable
private fun EditNote() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .border(1.dp, Lp.cyan, RoundedCornerShape(16.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description; the text beside it carries the meaning.
        Icon(LpIcons.edit, null, Modifier.size(18.dp), tint = Lp.cyan)
        Spacer(Modifier.width(8.dp))
        Text(
            "Editing layout · drag the handle (or use the arrows) to move a block",
            color = Lp.ink,
            style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/**
 * Status block keys (lowercased titles) whose card turns green, not cyan, when the mark is NONE.
 */
private val STATE_BLOCKS = setOf("resources", "security", "backups")

/**
 * Draws one block as a card: a header with badge, title and optional summary or reason, then the
 * chips as tiles or a tray, then the extra section. Edit mode swaps the header's open arrow for a
 * view switch and a move-across arrow, widens the drag handle and adds a dashed border.
 */
@Composable
private fun DashBlockCard(controller: Controller, block: DashBlock, editing: Boolean, wide: Boolean, col: Int, drag: DashDrag, modifier: Modifier, onDragStart: () -> Unit, onDragEnd: () -> Unit, onMoveAcross: () -> Unit, onDragDrop: (String, Boolean) -> Unit) {
    val view = dashView(controller, block.key)
    // First match wins: urgent is red, a problem is amber, a NONE mark on a block outside
    // STATE_BLOCKS is cyan, and everything else is green. So "security" with mark NONE and no
    // problem is green, while "details" in the same state is cyan.
    val tint = when {
        block.urgent() -> Lp.red
        block.problem() != null -> Lp.amber
        block.mark == StatusLine.Mark.NONE && block.key !in STATE_BLOCKS ->
            if (block.key == "apps" && block.title == "Backups" && block.chips.any { it.tint == Lp.green }) Lp.green else Lp.cyan
        else -> Lp.green
    }
    val shape = RoundedCornerShape(20.dp)
    val active = drag.active == block.key
    // Starts at 0 until the first measure, so the view switch first draws without labels.
    var cardWidthPx by remember { mutableStateOf(0) }
    Box(
        modifier
            .fillMaxWidth()
            .onSizeChanged { cardWidthPx = it.width }
            .onGloballyPositioned { drag.rects[block.key] = it.boundsInRoot() }
            .then(if (active) Modifier.alpha(0.6f) else Modifier),
    ) {
        Column(
            Modifier.fillMaxWidth().glass(Skin.card).padding(start = 22.dp, top = 10.dp, end = 14.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CompositionLocalProvider(localGapsOwned provides false) {
                // The card pads 22dp at the start, the handle's width outside edit mode; editing
                // adds 26dp, and 22 + 26 = 48dp, the handle's width while editing, so the content
                // clears the wider handle.
                Column(
                    Modifier.fillMaxWidth().padding(start = if (editing) 26.dp else 0.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    val opener = block.open
                    // While editing, the header cannot be clicked, so a tap meant for the layout
                    // never opens a section.
                    val openMod = if (editing || opener == null) Modifier
                    else Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClickLabel = "Open ${block.title}", role = Role.Button) { opener() }
                    Row(
                        Modifier.fillMaxWidth().then(openMod),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconBadge(block.icon, tint, 36.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            OneLine(block.title, MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                            // The summary shows only on a card with no chips; once there are
                            // chips, they stand in for it.
                            if (block.chips.isEmpty() && block.summary.isNotBlank()) Text(block.summary, style = MaterialTheme.typography.bodySmall, color = Lp.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            // The reason text takes the badge's tint, so an urgent block's reason
                            // is red.
                            if (block.why != null) Text(block.why, style = MaterialTheme.typography.bodySmall, color = tint, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                        if (editing) {
                            val blocksView = view == "blocks"
                            // Labels appear only when the card is at least 480dp wide; at a
                            // density of 2 that is 960px against cardWidthPx.
                            val wideCard = cardWidthPx >= LocalDensity.current.run { 480.dp.roundToPx() }
                            // The choice is saved per block key into the settings, so it outlasts
                            // edit mode.
                            ViewSwitch(blocksView, wideCard) { setDashView(controller, block.key, if (it) "blocks" else "chips") }
                        }
                        if (editing) {
                            if (wide) {
                                // A card in the left column (0) offers a move to the right, and
                                // any other column a move to the left; the arrow shows only in the
                                // two-column layout.
                                val goRight = col == 0
                                Icon(
                                    if (goRight) LpIcons.arrowRight else LpIcons.arrowLeft,
                                    contentDescription = "Move ${block.title} to the ${if (goRight) "right" else "left"} column",
                                    tint = Lp.cyan,
                                    modifier = Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onMoveAcross).padding(4.dp),
                                )
                            }
                        } else {
                            // Enters edit mode for the controller's selected server.
                            Icon(LpIcons.edit, contentDescription = "Edit layout", tint = Lp.faint,
                                modifier = Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).clickable(onClickLabel = "Edit layout", role = Role.Button) { controller.setDashEditing(controller.selected) }.padding(7.dp))
                            // The arrow only hints that the header opens something; the click
                            // itself is on the whole header row.
                            if (block.open != null) {
                                Spacer(Modifier.width(8.dp))
                                Icon(LpIcons.arrowRight, contentDescription = null, tint = Lp.faint, modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                    // Chips are not tappable while editing.
                    val tap: (StatusChip) -> (() -> Unit)? = { if (editing) null else block.tap(it) }
                    // A chip with no target is never in the tail, so it lands here. Sorting is
                    // stable, so chips of the same colour rank keep their order.
                    val main = block.chips.filter { it.target !in block.tail }.byChipColour { it.tint }
                    // Tail chips follow the tail list's order, not the order the chips were added
                    // in.
                    val tail = block.tail.flatMap { id -> block.chips.filter { it.target == id } }
                    @Composable
                    fun show(list: List<StatusChip>) {
                        // An empty group draws nothing, not even the gap above the tray.
                        if (list.isEmpty()) return
                        if (view == "blocks") {
                            BlockTiles(list, block, tap)
                        } else {
                            // Small gap above the chip tray.
                            Spacer(Modifier.height(4.dp))
                            ChipTray { list.forEach { RowChip(it, tap(it)) } }
                        }
                    }
                    // Main and tail are drawn as separate groups, so the tail always starts a new
                    // row of tiles or a new tray.
                    show(main)
                    show(tail)
                    // The extra section is hidden while editing.
                    if (!editing) block.extra?.let { Spacer(Modifier.height(8.dp)); it() }
                }
            }
        }
        // The drag handle sits centred on the card's start edge.
        Box(Modifier.matchParentSize()) {
            // The overlay matches the card's size, so the handle spans the card's full height.
            DragHandle(block, editing, wide, drag, Modifier.align(Alignment.CenterStart), onDragStart, onDragEnd, onDragDrop)
        }
        // Edit mode draws a dashed border around the card.
        if (editing) {
            // The dash pattern is 14px drawn and 10px skipped, over a 20dp corner that matches the
            // card's shape.
            Box(
                Modifier.matchParentSize().drawBehind {
                    drawRoundRect(
                        color = Lp.cyan.copy(alpha = 0.8f),
                        cornerRadius = CornerRadius(20.dp.toPx()),
                        style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 10f))),
                    )
                },
            )
        }
    }
}

/**
 * A two-segment toggle: the segment matching isTiles is filled, and tapping either segment calls
 * onModeChange with true for tiles and false for chips, even if it is already selected. Without
 * labels each segment shows only its icon.
 */
@Composable
private fun ViewSwitch(
	isTiles: Boolean,
	showLabels: Boolean,
	onModeChange: (Boolean) -> Unit,
) {
	val shape = RoundedCornerShape(12.dp)
	Row(
		Modifier
			.padding(start = 6.dp)
			.height(40.dp)
			.clip(shape)
			.background(Look.palette.dim)
			.border(1.dp, Lp.cardBorder, shape)
			.padding(2.dp),
	) {
		// Chips come first and tiles second, so they read left to right in that order.
		listOf(false /* chips */, true /* tiles */).forEach { tiles ->
			val selected = isTiles == tiles
			val tabShape = RoundedCornerShape(10.dp)
			val label = if (tiles) "Tiles" else "Chips"
			Row(
				Modifier
					.widthIn(min = 44.dp)
					.fillMaxHeight()
					.clip(tabShape)
					.then(if (selected) Modifier
						.background(Skin.primaryBrush, tabShape)
						.border(1.dp, Skin.primaryEdge, tabShape) else Modifier)
					.clickable(
						role = Role.RadioButton,
						onClickLabel = "Show as ${label.lowercase()}",
						onClick = { onModeChange(tiles) },
					)
					.padding(horizontal = if (showLabels) 10.dp else 8.dp),
				verticalAlignment = Alignment.CenterVertically,
				horizontalArrangement = Arrangement.Center,
			) {
				Icon(
					if (tiles) LpIcons.Grid else LpIcons.List,
					"Show as ${label.lowercase()}",
					Modifier.size(18.dp),
					if (selected) Color.White else Lp.cyan,
				)
				// Labels are shown only when the caller says the card is wide enough.
				if (showLabels) {
					Spacer(Modifier.width(5.dp))
					Text(
						label,
						color = if (selected) Color.White else Lp.cyan,
						maxLines = 1,
						style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
					)
				}
			}
		}
	}
}

// ── views ───────────────────────────────────────────────────────────────

// Lays out the chips of a block in rows of one to three tiles, depending on the available
// width; each chip is drawn as an invite tile, a quiet row or a fact tile.
@Composable
private fun BlockTiles(chips: List<StatusChip>, block: DashBlock, tap: (StatusChip) -> (() -> Unit)?) {
    // The clipboard and controller are read here once and passed to every copy icon in the grid.
    val clip = LocalClipboardManager.current
    val c = LocalController.current
    LookBoxWithConstraints(Modifier.fillMaxWidth()) {
        // The column count follows the width here, not the card: 600dp gives 2 tiles a row, 800dp
        // gives 3, and anything under 520dp gives 1.
        val cols = when { maxWidth >= 720.dp -> 3; maxWidth >= 520.dp -> 2; else -> 1 }
        Column(Modifier.fillMaxWidth().padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // chunked leaves a short last row when the chip count is not a multiple of cols; with
            // 5 chips and 2 columns the rows hold 2, 2 and 1.
            chips.chunked(cols).forEach { row ->
                Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { chip ->
                        val onTap = tap(chip)
                        // IntrinsicSize.Min on the row plus fillMaxHeight here makes every tile in
                        // a row as tall as the tallest.
                        val mod = Modifier.weight(1f).fillMaxHeight()
                        when {
                            // Invite and add-device chips always get the green tile, whatever
                            // their quiet flag.
                            chip.target == ChipTarget.INVITE || chip.target == ChipTarget.ADD_DEVICE ->
                                InviteTile(chip.text, { onTap?.invoke() }, mod, chip.icon ?: LpIcons.userPlus)
                            // A null tap still yields a click lambda here; it simply does nothing.
                            chip.quiet -> QuietAddRow(chip.text, { onTap?.invoke() }, mod.wrapContentHeight(Alignment.CenterVertically))
                            else -> Box(mod) {
                                FactBox(
                                    icon = chip.icon ?: block.icon,
                                    title = chip.label ?: block.title,
                                    lead = chip.value ?: chip.text,
                                    accent = Lp.Cyan,
                                    onClick = onTap,
                                    action = when {
                                        // A copy action wins over the chevron, so a copyable chip
                                        // that also opens something shows only the copy icon.
                                        chip.copy != null -> ({ CopyChipIcon(clip, chip, c)() })
                                        onTap != null -> ({ RowChevron() })
                                        else -> null
                                    },
                                    modifier = Modifier.fillMaxSize(),
                                    testTag = "tile:${chip.label ?: chip.text}",
                                    equalHeight = true,
                                    tint = when {
                                        // Ranks 0 and 1 keep the chip's own colour, rank 2 uses
                                        // ink and higher ranks use the muted colour.
                                        chipRank(chip.tint) <= 1 -> chip.tint
                                        chipRank(chip.tint) == 2 -> Lp.Ink
                                        else -> Lp.Muted
                                    },
                                )
                            }
                        }
                    }
                    // Fills the missing slots so a short row keeps the same tile width: with 3
                    // columns and 2 chips, a weight-1 spacer takes the third slot.
                    if (row.size < cols) Spacer(Modifier.weight((cols - row.size).toFloat()))
                }
            }
        }
    }
}

// Handle de drag d'un bloc : la poignée, ses boutons monter/descendre en
// mode édition, et le geste de drag qui signale la cible de dépôt.
@Composable
private fun DragHandle(
    block: DashBlock, editing: Boolean, wide: Boolean,
    drag: DashDrag, modifier: Modifier, onMoveUp: () -> Unit,
    onMoveDown: () -> Unit, onDrop: (String, Boolean) -> Unit,
) {
    // Pointer positions from the gesture are relative to the handle; adding this offset puts them
    // in root coordinates, the same space as the boundsInRoot rects.
    var rootOffset by remember { mutableStateOf(Offset.Zero) }  // ancre des `pointer` (position du handle dans la racine)
    // le geste vit une session longue (tout le drag) : le lambda de survol
    // ne doit pas être la version capturée au premier appui.
    val latestOnDrop by rememberUpdatedState(onDrop)
    // The whole column carries the drag gesture; the grip icon itself has no click handler.
    Column(
        modifier = modifier
            .fillMaxHeight()
            .width(if (editing) 48.dp else 22.dp)
            .onGloballyPositioned { rootOffset = it.positionInRoot() }
            .pointerInput(block.key) {
                try {
                // The pointer starts at the press point in root coordinates and then moves by each
                // drag delta.
                detectDragGestures(
                    onDragStart = { off ->
                        drag.active = block.key
                        drag.pointer = rootOffset + off
                    },
                    onDragEnd = { drag.active = null },
                    onDragCancel = { drag.active = null },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        drag.pointer = drag.pointer + dragAmount
                        val mine = drag.rects[block.key]
                        val over = drag.rects.entries.firstOrNull {
                            // The first other card whose rect contains the pointer is taken; the
                            // card being dragged never counts as its own target.
                            it.key != block.key && it.value.contains(drag.pointer)
                        }
                        if (over != null && mine != null) {
                            // below is true once the pointer passes the target's vertical centre.
                            // A drop is reported when the target is in another column (wide mode
                            // only) or when below agrees with direction: for a target lower than
                            // the dragged card, only past its centre; for a target above, only
                            // above its centre.
                            val below = drag.pointer.y > over.value.center.y
                            // on ne signale le dépôt que s'il déplace vraiment
                            // le bloc : autre colonne (mode large), ou côté du
                            // survol dans le sens de la cible.
                            if ((wide && over.value.left != mine.left) ||
                                (over.value.top > mine.top) == below
                            ) {
                                // This can fire on every movement while the pointer stays in the
                                // trigger zone; Dashboard's change skips the save when the new
                                // plan equals the current one.
                                latestOnDrop(over.key, below)
                            }
                        }
                    },
                )
                } finally {
                    // geste terminé ou interrompu : la carte n'est plus active.
                    if (drag.active == block.key) drag.active = null
                }
            },
        verticalArrangement = if (editing) Arrangement.SpaceBetween
            else Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The up and down arrows, and the 48dp handle width, exist only in edit mode; otherwise
        // the handle is a 22dp strip with a faint grip.
        if (editing) {
            Icon(
                LpIcons.chevronUp,
                contentDescription = "Move ${block.title} up",
                tint = Lp.cyan,
                modifier = Modifier
                    .padding(top = 6.dp)
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = onMoveUp)
                    .padding(5.dp),
            )
        }
        // The grip is 28dp while editing and 18dp otherwise, and cyan only while editing.
        Icon(
            LpIcons.grip,
            contentDescription = "Drag ${block.title}",
            tint = if (editing) Lp.cyan else Lp.faint,
            modifier = Modifier.size(if (editing) 28.dp else 18.dp),
        )
        if (editing) {
            Icon(
                LpIcons.chevronDown,
                contentDescription = "Move ${block.title} down",
                tint = Lp.cyan,
                modifier = Modifier
                    .padding(bottom = 6.dp)
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = onMoveDown)
                    .padding(5.dp),
            )
        }
    }
}

// ============================================================================
// Dashboard edit bar
// ============================================================================

@Composable
fun DashEditBar(controller: Controller, modifier: Modifier = Modifier) {
    // Reset clears the stored order, columns and views, and Done leaves edit mode by setting the
    // editing server to null.
    Box(
        modifier.fillMaxWidth().glass(RoundedCornerShape(18.dp)).padding(10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        ButtonRow(
            listOf(
                Btn("Reset to default", LpIcons.Refresh, PillStyle.OUTLINED) { resetDash(controller) },
                Btn("Done", LpIcons.Check, PillStyle.POSITIVE) { controller.setDashEditing(null) }
            )
        )
    }
}

// ============================================================================
// Apps + Users card extra content
// ============================================================================

@Composable
private fun AppsUsersExtra(controller: Controller, server: Server) {
    // Disabled people are dropped before both the preview and the count; a server with no entry in
    // the map shows nothing.
    val people = controller.peopleHub.people[server.id]?.filter { !it.disabled }
    if (people.isNullOrEmpty()) return
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The preview shows the first four people in stored order, and every row opens the
        // server's people section.
        people.take(4).forEach { p ->
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Look.palette.dim)
                    .clickable(onClickLabel = "Open users", role = Role.Button) {
                        controller.openSection(server, ServerSection.PEOPLE)
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(LpIcons.User, null, tint = Lp.cyan, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(10.dp))
                // A blank display name falls back to the username.
                Text(
                    p.name.ifBlank { p.username },
                    color = Lp.ink,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    if (p.admin) "Admin" else "User",
                    color = Lp.faint,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // Counts only enabled people beyond the four shown: 7 enabled people give "and 3 more".
        if (people.size > 4) {
            Text(
                "and ${people.size - 4} more",
                color = Lp.faint,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 4.dp)
            )
        }
    }
}

// A compact preview of up to four backup-server users; tapping a row opens
// the server's backups section.
@Composable
private fun BsUsersExtra(controller: Controller, server: Server) {
    val people = controller.backupServers.people(server)
    if (people.isEmpty()) return // nothing to show
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        people.take(4).forEach { person ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Look.palette.dim)
                    .clickable(onClickLabel = "Open users", role = Role.Button) {
                        // Every row opens the backups section, whichever person is tapped.
                        controller.openSection(server, ServerSection.BACKUPS)
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    LpIcons.user,
                    contentDescription = null,
                    Modifier.size(18.dp),
                    tint = Lp.cyan,
                )
                Spacer(Modifier.width(10.dp))
                Text(
                    text = bsPersonName(person),
                    modifier = Modifier.weight(1f),
                    color = Lp.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Only two roles are shown: a person who is not an owner is labelled Admin.
                Text(
                    text = if (person.isOwner) "Owner" else "Admin",
                    color = Lp.faint,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        if (people.size > 4) {
            Text(
                "and ${people.size - 4} more",
                Modifier.padding(start = 4.dp),
                color = Lp.faint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A green-tinted tile with an icon and a one-line label; the icon defaults
 * to the add-user icon.
 */
@Composable
private fun InviteTile(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    icon: ImageVector = LpIcons.userPlus,
) {
    // At least 64dp tall; in BlockTiles it also stretches to the row's height.
    Row(
        modifier
            .heightIn(min = 64.dp)
            .iconBoxFill(Lp.green, RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, Modifier.size(22.dp), tint = Lp.green)
        Spacer(Modifier.width(10.dp))
        Text(
            text = label,
            color = Lp.strong,
            maxLines = 1,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/** Two cards sit side by side from this width on. */
private val twoColumnsFrom = WideBreakpoint

/** Saves the dashboard's new order and columns; blocks not in [next] keep their stored places. */
private fun saveDash(c: Controller, next: DashPlan) {
    // Dash.merge combines the stored order with the new one. Using + on the column maps keeps
    // stored columns for blocks absent from next and lets next override the ones it has.
    val st = c.settings
    c.updateSettings(st.copy(
        dashOrder = Dash.merge(st.dashOrder, next.order),
        dashCols = (st.dashCols + next.cols).toMutableMap(),
    ))
}

/** How a block is shown: as blocks or as chips; blocks until chosen otherwise. */
private fun dashView(c: Controller, key: String): String = c.settings.dashViews[key] ?: Dash.BLOCKS

/**
 * Adds or replaces one block's view and leaves every other block's choice as it was.
 */
private fun setDashView(c: Controller, key: String, view: String) {
    c.updateSettings(c.settings.copy(dashViews = (c.settings.dashViews + (key to view)).toMutableMap()))
}

/** Back to the default order, columns and views. */
private fun resetDash(c: Controller) {
    // With dashViews empty, dashView returns Dash.BLOCKS for every block.
    c.updateSettings(c.settings.copy(dashOrder = emptyList(), dashCols = mutableMapOf(), dashViews = mutableMapOf()))
}

/** Orders chips by the rank of their colour, most urgent first; equal ranks keep their order. */
internal fun <T> List<T>.byChipColour(tint: (T) -> Color): List<T> = sortedBy { chipRank(tint(it)) }

/** One fact as a tile: icon, a small title over the value, and an optional action at the end. */
@Composable
private fun FactBox(
    icon: ImageVector,
    title: String,
    lead: String,
    accent: Color,
    onClick: (() -> Unit)?,
    action: (@Composable () -> Unit)?,
    modifier: Modifier,
    testTag: String,
    equalHeight: Boolean,
    tint: Color,
) {
    val shape = RoundedCornerShape(14.dp)
    // The tile is clickable only when onClick is given, so a fact with no action takes no taps;
    // the test tag lets UI tests find it.
    Row(
        modifier
            .then(if (equalHeight) Modifier.fillMaxHeight() else Modifier)
            .clip(shape)
            .background(accent.copy(alpha = 0.08f), shape)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .testTag(testTag)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and the value share the tint passed in, while the small title stays muted.
        Icon(icon, null, Modifier.size(20.dp), tint)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Lp.muted, style = MaterialTheme.typography.labelSmall, maxLines = 1)
            Text(lead, color = tint, style = MaterialTheme.typography.bodyMedium)
        }
        // The action sits after the weighted text column, so it stays at the end edge and a long
        // value wraps before it.
        action?.let { Spacer(Modifier.width(8.dp)); it() }
    }
}

/** The arrow at the end of a tile that opens something. */
@Composable
private fun RowChevron() {
    // The arrow is decorative (no content description); the tile around it handles the click.
    Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint)
}
