/*
 * Stacks the app sheet's action content in a column with 8dp spacing and forwards every argument
 * unchanged to AppSheetActionsContent. The caller owns all the state here, including the ask
 * MutableState and the coroutine scope, and this wrapper only adds layout.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.AppHub
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.AppUpdate
import org.zalvotix.admin.health.LogView
import org.zalvotix.admin.model.Server

/** The actions card; its content is laid out with LocalGapsOwned set. */
@Composable
internal fun ColumnScope.AppSheetActionsCard(
    controller: Controller, server: Server, hub: AppHub, app: String,
    title: String, doing: String?, result: String?, ask: MutableState<String?>,
    upd: AppUpdate?, logs: LogView?, logBusy: Boolean, scope: CoroutineScope, last: String?,
) {
    // The provider sits inside the Column, so the value true reaches only AppSheetActionsContent
    // and its descendants, not the surrounding card. Arguments are forwarded in the same order
    // they are declared.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) { CompositionLocalProvider(LocalGapsOwned provides true) { AppSheetActionsContent(controller, server, hub, app, title, doing, result, ask, upd, logs, logBusy, scope, last) } }
}
