/*
 * Draws the Servers card inside a lazy list: a header with an Add button, an optional filter and
 * search box, a note when nothing matches, and server rows grouped and draggable to reorder. Each
 * row gets a LabState from toLabState and a flash flag from errorFlash, and LabTile draws it.
 * errorFlash reads reachability through LocalController, so without that controller no row
 * flashes. Dragging reports moves to controller.reorderServers and scrolls the outer list through
 * the shared LazyListState and viewport rect.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.model.Reach
import kotlinx.coroutines.delay
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.draw.clip
import androidx.compose.runtime.State
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.material3.Icon
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Role
import org.zalvotix.admin.model.Server

@Composable
internal fun LazyItemScope.ServersListItem(
    controller: Controller,
    showFilters: Boolean,
    showSearch: Boolean,
    roles: List<Role>,
    hidden: Set<Role>,
    off: Set<Role>,
    noRows: Boolean,
    groups: List<Pair<String?, List<Server>>>,
    mine: Boolean,
    listState: LazyListState,
    viewport: MutableState<Rect?>,
) {
            val selectedCo = remember { mutableStateMapOf<Any, Any>() }
            // Both flags are remembered so the sheet and the device menu stay open across
            // recompositions; each close lambda resets only its own flag.
            val addMenu = remember { mutableStateOf(false) }
            val addDevice = remember { mutableStateOf(false) }
            if (addDevice.value) AddDeviceMenu(controller, close = { addDevice.value = false })
            // The device menu can only be reached through this sheet's third item, not from the
            // Add button directly.
            if (addMenu.value) OptionsSheet(
                title = "Add", icon = null,
                items = listOf(
                    MenuItem(LpIcons.server, "Add a server", "One you have, or a new one",
                        go = { controller.installer.open() }),
                    MenuItem(LpIcons.mail, "Invite someone", "A new person, with their own account",
                        go = { controller.inviteWizard.start() }),
                    MenuItem(LpIcons.phone, "Add a device",
                        "Another phone or computer for you or someone already there",
                        go = { addDevice.value = true }),
                ),
                close = { addMenu.value = false })
            LpCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconBadge(LpIcons.server, Lp.cyan, 40.dp)
                    Spacer(Modifier.width(12.dp))
                    Text("Servers", style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f).semantics { heading() })
                    // No Add button in member mode
                    if (!controller.memberMode) {
                        // When inviteAvailable is false the sheet is skipped and the installer
                        // opens at once, since adding a server is then the only choice left.
                        PillButton("Add", LpIcons.plus, onClick = {
                            // Opens the add menu when invites are possible, else the installer
                            if (inviteAvailable(controller)) addMenu.value = true
                            else controller.installer.open()
                        }, modifier = Modifier, style = PillStyle.PRIMARY, compact = true)
                    }
                }
                if (showFilters || showSearch) {
                    VSpace(10)
                    FiltersBox(controller, roles, hidden, off, showFilters, showSearch)
                }
                // Empty-list note: filters alone versus a search
                if (noRows) {
                    VSpace(10)
                    // With a role turned off and an empty search this reads "No server of this
                    // kind."; any search text, or no role off, gives "No server matches."
                    NoteLine(
                        if (off.isNotEmpty() && controller.search.isEmpty()) "No server of this kind."
                        else "No server matches.", Lp.muted, icon = LpIcons.search)
                }
                // In grid layout this card draws no rows at all; otherwise each group is drawn as
                // its own reorderable column.
                if (!Layouts.grid) groups.forEach { group ->
                    // Group headers only on your own list
                    if (mine && group.first != null) {
                        VSpace(8)
                        SectionTitle(group.first!!, LpIcons.folder)
                    }
                    // The Dp gap is turned into an Int for VSpace, so any fraction of a dp is
                    // dropped.
                    VSpace(Dim.headerGap.value.toInt())
                    // The ids are taken per group, so onMove passes the moved id, this group's
                    // current order and the target index, and a drag never crosses groups.
                    val groupIds = group.second.map { it.id }
                    val shown = group.second
                    ReorderColumn(
                        ids = groupIds,
                        spacing = Dim.rowGap,
                        onMove = { id, to -> controller.reorderServers(id, groupIds, to) },
                        viewport = { viewport.value },
                        scrollBy = { delta -> listState.scrollBy(delta) },
                    ) { id ->
                        val s = shown.first { s -> s.id == id }
                        val flashing = errorFlash(s.id).value
                        // Keyed on the server value: a changed Server rebuilds the address line,
                        // while a change only in the controller does not.
                        val rowState = remember(s) { s.toLabState(controller) }
                        LabTile(rowState, controller,
                            onClick = { controller.openServer(s.id) },
                            flash = flashing)
                    }
                }
            }
}

/** A group's name over its servers. */
@Composable
private fun SectionTitle(title: String, icon: ImageVector) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(16.dp), Lp.faint)
        Spacer(Modifier.width(8.dp))
        Text(title, color = Lp.muted, style = MaterialTheme.typography.labelLarge)
    }
}

/** What one server's row in the list is drawn from. */
internal class LabState(val server: Server, val line: String)

/** The row's state for this server: the server, and the address line under its name. */
internal fun Server.toLabState(c: Controller): LabState =
    LabState(this, if (paired?.isMember == true) "Member" else host.ifBlank { sshAlias ?: "" })

/** True for a moment each time [id]'s server stops answering, so its row can flash. */
@Composable
internal fun errorFlash(id: String): State<Boolean> {
    // Counts as down only when the reach map holds UNREACHABLE for this id; a missing controller
    // or a missing entry reads as up.
    val down = LocalController.current?.reach?.get(id) == Reach.UNREACHABLE
    val flash = remember(id) { mutableStateOf(false) }
    // Keyed on id and down, so a server that stays unreachable flashes once; it flashes again only
    // after it comes back and drops out again, for 1.2 seconds each time.
    LaunchedEffect(id, down) {
        if (down) {
            flash.value = true
            delay(1_200)
            flash.value = false
        }
    }
    // Returning the State lets the caller read value during composition, so the row recomposes
    // when the flash turns on and off.
    return flash
}

/** One server's row: its icon with its state, its name and address line, and its first chip. */
@Composable
internal fun LabTile(state: LabState, c: Controller, onClick: () -> Unit, flash: Boolean) {
    val s = state.server
    // One shape serves both the clip and the border, so the red outline follows the rounded
    // corners.
    val shape = RoundedCornerShape(14.dp)
    ServerLook(c, s) {
        Row(
            Modifier.fillMaxWidth().clip(shape)
                .then(if (flash) Modifier.border(2.dp, Lp.red, shape) else Modifier)
                .clickable(onClickLabel = "Open ${s.name}", role = androidx.compose.ui.semantics.Role.Button, onClick = onClick)
                .padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ServerIconDot(c, s, 44.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                OneLine(s.name, MaterialTheme.typography.titleMedium)
                // A member row reads "Member"; a row with a blank host and no sshAlias gets an
                // empty line, which is skipped so the name stands alone.
                if (state.line.isNotBlank()) OneLine(state.line, MaterialTheme.typography.bodySmall, Lp.muted)
            }
            // The chips wait until the server has been read, so a row never claims what is not known.
            if (c.chipsReady(s)) RowChips.of(c, s, wide = false).firstOrNull()?.let { ch ->
                Spacer(Modifier.width(8.dp))
                Tag(ch.text, ch.tint)
            }
        }
    }
}
