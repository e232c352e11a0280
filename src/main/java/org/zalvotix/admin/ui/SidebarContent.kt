/*
 * Builds the admin sidebar as one lazy list: an optional block of matching web addresses, an
 * optional empty-list notice, then, for each non-empty server group, an optional header and one
 * reorderable column. All inputs are fixed at construction, while controller state (hidden roles,
 * grouping setting, selection, screen) is read during composition. Clicks and moves go back to the
 * controller, which switches to the home screen and selects a server, or reorders a server within
 * its group's id list. Dragging is off while searching.
 */
package org.zalvotix.admin.ui

import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Badge
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.install.StepsBadge
import org.zalvotix.admin.model.Server

/**
 * The sidebar's scrolling list: domain hits, a notice when nothing matches,
 * and one reorderable column of servers per group.
 */
class SidebarContent(
	private val listState: LazyListState,
	private val domainHits: List<String>,
	private val controller: Controller,
	private val noRows: Boolean,
	private val searching: Boolean,
	private val groups: List<Pair<String?, List<Server>>>,
	private val viewport: MutableState<Rect?>,
) {
	@Composable operator fun invoke() {
		LazyColumn(state = listState, modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 10.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
			if (domainHits.isNotEmpty()) {
				item(key = "domains") { DomainHits(domainHits, controller) }
			}
			// The notice appears only when there are no server rows and no domain hits, and only
			// if a search or hidden roles can explain it; with neither, an empty list stays blank.
			if (noRows && domainHits.isEmpty() && (searching || controller.hiddenRoles.isNotEmpty())) {
				item(key = "none") { NoHitsNotice(searching) }
			}
			groups.forEach { (group, rows) ->
				if (rows.isNotEmpty()) {
					// Headers show only under the "mine" grouping, and the null group never gets
					// one.
					if (group != null && controller.settings.groupBy == "mine") {
						item(key = "g:$group") { GroupHeader(group) }
					}
					val ids = rows.map { it.id }
					// The key embeds the ordered ids, so any change to a group's members or order
					// yields a new item and drops remembered state, e.g. group "a" with ids 3,5
					// gives "grp:a:3,5", a null group "grp::3,5".
					item(key = "grp:${group ?: ""}:${ids.joinToString(",")}") {
						// The viewport goes in as a lambda so its latest value is read on demand
						// rather than captured now.
						ReorderColumn(ids, 8.dp, { id, pos -> controller.reorderServers(id, ids, pos) }, { viewport.value }, scrollBy = { delta -> listState.scrollBy(delta) }) { id ->
							val row = rows.first { it.id == id }
							// The row's index in its group disables moving up at 0 and down at the
							// last index, and plus the offset gives the target, e.g. pos 2 with -1
							// moves to 1.
							val pos = ids.indexOf(id)
							ServerLook(controller, row) {
								val on = controller.selected == row.id && controller.screen == Screen.Home
								// The setup badge stays None until chips are ready and for paired
								// members; otherwise a positive remaining count wins, then Done.
								// The subtitle falls back from host to the ssh alias, then to
								// empty.
								SideItem(c = controller, s = row, selected = on, reorder = Reorder(pos > 0, pos < ids.lastIndex, { to -> controller.reorderServers(id, ids, pos + to) }), draggable = !searching, issues = emptyList(), setup = if (!controller.chipsReady(row)) Badge.None else when {
									(row.paired?.isMember == true) -> Badge.None
									else -> NeedsCount.total(controller, row).let { total ->
										if (total > 0) Badge.Left(total)
										else if (StepsBadge.of(controller, row) == Badge.Done) Badge.Done
										else Badge.None
									}
								}, subtitle = row.host.ifBlank { row.sshAlias ?: "" }, onClick = {
									controller.screen = Screen.Home
									controller.select(row.id)
								})
							}
						}
					}
				}
			}
		}
	}
}

/** Web addresses that match the search, each opening its own page. */
@Composable
private fun DomainHits(hits: List<String>, controller: Controller) {
	Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
		GroupHeader("Web addresses")
		// Each hit opens through the controller's domains by its name.
		for (name in hits) SRow(LpIcons.globe, name, null, onClick = { controller.domains.open(name) })
	}
}

/** Why the list is empty: the search, or the kinds of server switched off. */
@Composable
private fun NoHitsNotice(searching: Boolean) {
	// The wording uses the same searching flag that decided to show the notice.
	NoteLine(if (searching) "No server matches." else "No server of this kind.", Lp.muted, LpIcons.search)
}

/** A group's name above its servers. */
@Composable
private fun GroupHeader(name: String) {
	Text(name, color = Lp.faint, style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(start = 4.dp, top = 4.dp))
}
