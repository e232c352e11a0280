package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.pulltorefresh.PullToRefreshContainer
import androidx.compose.material3.pulltorefresh.rememberPullToRefreshState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Role
import org.zalvotix.admin.app.Roles

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ServersScreen(c: Controller) {
    val listState = rememberLazyListState()
    // Runs once on entry, and only fetches when nothing is loaded yet.
    LaunchedEffect(Unit) { if (c.reach.isEmpty()) c.refresh() }
    LoadDashboards(c)
    val hidden = c.hiddenRoles
    val mine = c.settings.groupBy == "mine"
    // MEMBER is offered as a filter only if some server has that role; every other role is always
    // listed.
    val roles = Role.values().filter { it != Role.MEMBER || c.servers.any { s -> Roles.of(s) == it } }
    // Filters appear with at least 4 servers, or whenever some role is already hidden, so a hidden
    // role can still be turned back on. They are never shown when grouping is "mine".
    val showFilters = !mine && (c.servers.size >= 4 || hidden.isNotEmpty())
    val showSearch = c.servers.size >= 6
    // Without the filter row no role counts as off, though hidden itself is left unchanged.
    val off = if (showFilters) hidden else emptySet()
    // Dropping below 6 servers clears the query, so it does not stay set with no search field to
    // edit it.
    LaunchedEffect(showSearch) { if (!showSearch) c.search = "" }
    // The flat list is one group with a null key, dropped when empty so that noRows becomes true.
    val groups = if (mine) c.visibleGroups() else listOf(null to c.visibleFlat()).filter { it.second.isNotEmpty() }
    val noRows = groups.isEmpty()
    var viewport by remember { mutableStateOf<Rect?>(null) }
    Column(Modifier.fillMaxSize()) {
        Page(c.servers.isEmpty()) {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                BarRow(c)
            }
            c.p.selfUpdate?.let { selfUpdate ->
                if (!c.wide && selfUpdate.offer != null) {
                    Box(Modifier.fillMaxWidth().padding(start = Dim.page, top = 8.dp, end = Dim.page)) {
                        UpdateBanner(selfUpdate)
                    }
                }
            }
            TaskStrip(c)
            val ptr = rememberPullToRefreshState()
            // The pull indicator is ended only after c.refresh() returns.
            LaunchedEffect(ptr.isRefreshing) {
                if (ptr.isRefreshing) {
                    c.refresh()
                    ptr.endRefresh()
                }
            }
            Box(
                Modifier.fillMaxWidth().weight(1f).clipToBounds()
                    // remember where the list sits on screen
                    .onGloballyPositioned { viewport = it.boundsInRoot() }
                    .nestedScroll(ptr.nestedScrollConnection)
            ) {
                ScrollbarBox(listState, Modifier.fillMaxSize()) {
                    ListContent(c, listState, showFilters, showSearch, roles, hidden, off, noRows, groups, mine, viewport)
                }
                if (ptr.verticalOffset > 0f && !c.refreshing) {
                    PullToRefreshContainer(
                        ptr,
                        Modifier.align(Alignment.TopCenter),
                        containerColor = Lp.card,
                        contentColor = Lp.cyan
                    )
                }
            }

            if (c.servers.isEmpty() && !c.memberMode && c.settings.setupDraft == null) {
                WelcomeStart(c, Modifier.padding(start = 16.dp, top = 6.dp, end = 16.dp, bottom = 14.dp))
            }
        }
    }
    if (c.updateAll.open) UpdateAllSheet(c)
}
