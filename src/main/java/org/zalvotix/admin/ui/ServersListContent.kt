package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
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
    private val groups: List<Pair<String, List<Server>>>,
    private val mine: Boolean,
    private val viewportState: MutableState<Rect?>,
) : Function2<Composer?, Int, Unit> {
    override fun invoke(p1: Composer?, p2: Int) {
        // When the flags show no change and the composer is skipping, the previous LazyColumn is
        // reused.
        if ((p2 and 3) == 2 && p1!!.skipping) {
            p1!!.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -339955777,
                    p2,
                    -1,
                    "org.zalvotix.admin.ui.ServersScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (ServersScreen.kt:121)",
                )
            }
            // The scroll fade is applied only while there are no servers.
            val modifier =
                Modifier.Companion
                    .fillMaxSize()
                    .then(
                        if (controller.servers.isEmpty()) Modifier.Companion.scrollFade(listState)
                        else Modifier.Companion,
                    )
            val verticalArrangement =
                Arrangement.spacedBy(12.dp)
            p1!!.startReplaceableGroup(-1281435115)
            // Any changed input rebuilds the item lambda. Otherwise the remembered lambda is
            // reused and the list content stays the same.
            val invalid =
                (((p1!!.changedInstance(controller)) or p1!!.changed(showFilters)) or p1!!.changed(
                    showSearch
                )) or p1!!.changedInstance(
                    roles
                ) or p1!!.changedInstance(hidden) or p1!!.changedInstance(off) or p1!!.changed(noRows) or p1!!.changedInstance(
                    groups
                ) or p1!!.changed(mine) or p1!!.changed(listState)
            var rememberedValue =
                p1!!.rememberedValue()
            // Composer.Empty means no lambda has been stored at this slot yet, as on first
            // composition.
            if (invalid || rememberedValue === Composer.Empty) {
                val result =
                    { scope: LazyListScope ->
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
                            scope,
                        )
                    }
                rememberedValue = result
                p1!!.updateRememberedValue(result)
            }
            @Suppress("UNCHECKED_CAST")
            val content = rememberedValue as (LazyListScope) -> Unit
            // The group must close before LazyColumn so the start and end calls stay paired.
            p1!!.endReplaceableGroup()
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
                content = content,
                p1!!,
                24576,
                232,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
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
    groups: List<Pair<String, List<Server>>>,
    mine: Boolean,
    listState: LazyListState,
    viewportState: MutableState<Rect?>,
    scope: LazyListScope,
) {
    // Running-tasks panel, shown when any server has a task in progress.
    if (!controller.memberMode) {
        // Only checked outside member mode. With no servers, any() is false and the panel is left
        // out.
        if (controller.servers.any { !controller.runningTasks(it).isEmpty() }) {
            scope.item(
                key = "running",
                content = composableLambdaInstance(1861018544, true, RunningTasksItem(controller)),
            )
        }
    }
    // The resume prompt appears only while a setup draft exists and the installer is not active.
    if (controller.settings.setupDraft != null && !controller.installer.active) {
        scope.item(
            key = "resume",
            content = composableLambdaInstance(515336217, true, ResumeSetupItem(controller)),
        )
    }
    // The item is added only when loneDashboard returns a non-null position.
    val at: DashboardAt? = loneDashboard(controller)
    if (at != null) {
        scope.item(
            key = "lone-dashboard",
            content = composableLambdaInstance(-1849800727, true, LoneDashboardItem(controller, at)),
        )
    }
    // With no servers, the empty-state item is shown instead of the needs count.
    if (controller.servers.isEmpty()) {
        scope.item(
            key = "empty",
            content = composableLambdaInstance(1936126520, true, EmptyServersItem(controller)),
        )
    } else if (!controller.memberMode) {
        // A count of zero or less adds no item.
        NeedsCount.totalAll(controller).takeIf { it > 0 }?.let { count ->
            scope.item(
                key = "needs",
                content = composableLambdaInstance(1521793701, true, NeedsItem(controller, count)),
            )
        }
    }
    if (controller.servers.isNotEmpty()) {
        // Each key is added at most once per pass. LazyColumn rejects duplicate keys, and the keys
        // let it keep item state across rebuilds.
        scope.item(
            key = "servers",
            content = composableLambdaInstance(
                -938050473,
                true,
                ServersItem(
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
                ),
            ),
        )
    }
    // The grid is added below the servers item, and only when Layouts.grid is set, noRows is false
    // and servers exist.
    if (Layouts.grid && !noRows && controller.servers.isNotEmpty()) {
        scope.item(
            key = "server-grid",
            content = composableLambdaInstance(482739830, true, ServerGridItem(controller, groups)),
        )
    }
    if (controller.ext.topPages().isNotEmpty()) {
        scope.item(
            key = "extpages",
            content = composableLambdaInstance(1903530133, true, ExtPagesItem(controller)),
        )
    }
    // The add-server item comes last and appears only in member mode.
    if (controller.memberMode) {
        scope.item(
            key = "add",
            content = composableLambdaInstance(-970646860, true, AddServerItem(controller)),
        )
    }
}
