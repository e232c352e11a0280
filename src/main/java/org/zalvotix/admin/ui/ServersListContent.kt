/*
 * Builds the servers screen as one LazyColumn whose sections are chosen from Controller state on
 * each composition. ServersListContent holds the screen's inputs and forwards them, together with
 * the LazyListScope, to serversListItems. That function adds keyed items in a fixed order: running
 * tasks, resume setup, interrupted setup, lone dashboard, the empty card or needs summary, the
 * server list, an optional grid, extension pages and, in member mode, an add button. Most sections
 * depend on whether controller.servers is empty and on controller.memberMode. Each key is a fixed
 * string added at most once, so keys stay unique within the column.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import kotlin.Pair
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Role
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.DashboardAt

/** Body of the servers screen: a LazyColumn holding the screen's sections. */
internal class ServersListContent(
    private val controller: Controller,
    private val listState: LazyListState,
    private val showFilters: Boolean,
    private val showSearch: Boolean,
    private val roles: List<Role>,
    private val hidden: Set<Role>,
    private val off: Set<Role>,
    private val noRows: Boolean,
    private val groups: List<Pair<String?, List<Server>>>,
    private val mine: Boolean,
    private val viewportState: MutableState<Rect?>,
) {
    @Composable
    operator fun invoke() {
        // The extra modifier is added only while controller.servers is empty; otherwise
        // Modifier.Companion leaves the chain unchanged.
        val modifier =
            Modifier.Companion
                .fillMaxSize()
                .then(
                    if (controller.servers.isEmpty()) Modifier.Companion.scrollFade(listState)
                    else Modifier.Companion,
                )
        val verticalArrangement =
            Arrangement.spacedBy(12.dp)
        LazyColumn(
            modifier = modifier,
            state = listState,
            contentPadding =
                PaddingValues(
                    start = 16.dp,
                    top = 12.dp,
                    end = 16.dp,
                    bottom = 16.dp,
                ),
            reverseLayout = false,
            verticalArrangement = verticalArrangement,
        ) {
            // The receiver LazyListScope is passed explicitly as the last argument, since
            // serversListItems is a plain function rather than a scope extension.
            serversListItems(
                controller,
                noRows,
                showFilters,
                showSearch,
                roles,
                hidden,
                off,
                groups,
                mine,
                listState,
                viewportState,
                this,
            )
        }
    }
}

/** Adds the sections of the servers list, in display order. */
private fun serversListItems(
    controller: Controller,
    noRows: Boolean,
    showFilters: Boolean,
    showSearch: Boolean,
    roles: List<Role>,
    hidden: Set<Role>,
    off: Set<Role>,
    groups: List<Pair<String?, List<Server>>>,
    mine: Boolean,
    listState: LazyListState,
    viewportState: MutableState<Rect?>,
    scope: LazyListScope,
) {
    // Running-tasks panel, shown when any server has a task in progress.
    if (!controller.memberMode) {
        // Never reached in member mode, since the outer check excludes it.
        if (controller.servers.any { !controller.runningTasks(it).isEmpty() }) {
            scope.item(
                key = "running",
            ) { with(RunningTasksItem(controller)) { Content() } }
        }
    }
    // A saved setup draft is offered for resuming only while the installer is not already active.
    if (controller.settings.setupDraft != null && !controller.installer.active) {
        scope.item(
            key = "resume",
        ) { with(ResumeSetupItem(controller)) { invoke() } }
    }
    if (controller.wizard.interrupted != null) scope.item(key = "interrupted") { InterruptedSetupRow(controller) }
    // This item is added only when loneDashboard returns a non-null DashboardAt, which is then
    // passed to the item.
    val at: DashboardAt? = loneDashboard(controller)
    if (at != null) {
        scope.item(
            key = "lone-dashboard",
        ) { with(LoneDashboardItem(controller, at)) { invoke() } }
    }
    // The empty card and the needs summary never appear together: the summary needs at least one
    // server and non-member mode, and it is skipped when the total is 0. For example, a total of 3
    // adds it with count 3.
    if (controller.servers.isEmpty()) {
        scope.item(
            key = "empty",
        ) { with(EmptyCardItem(controller)) { invoke() } }
    } else if (!controller.memberMode) {
        NeedsCount.totalAll(controller).takeIf { it > 0 }?.let { count ->
            scope.item(
                key = "needs",
            ) { with(NeedsSummaryItem(controller, count)) { invoke() } }
        }
    }
    if (controller.servers.isNotEmpty()) {
        scope.item(
            key = "servers",
        ) {
            ServersListItem(
                controller,
                showFilters,
                showSearch,
                roles,
                hidden,
                off,
                noRows,
                groups,
                mine,
                listState,
                viewportState,
            )
        }
    }
    // The grid follows the list only when Layouts.grid is set, noRows is false and there is at
    // least one server.
    if (Layouts.grid && !noRows && controller.servers.isNotEmpty()) {
        scope.item(
            key = "server-grid",
        ) { with(ServerGridItem(controller, groups)) { invoke() } }
    }
    if (controller.ext.topPages().isNotEmpty()) {
        scope.item(
            key = "extpages",
        ) { with(ExtPagesItem(controller)) { Content() } }
    }
    // In member mode the add button always ends the column.
    if (controller.memberMode) {
        scope.item(
            key = "add",
        ) { AddServerItem(controller) }
    }
}

/** In member mode, the way to add a server of one's own. */
@Composable
private fun AddServerItem(controller: Controller) {
    PillButton("Add a server", LpIcons.plus, { controller.installer.open() }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
}
