/*
 * Lays out the app sheet inside a column scope, forwarding most parameters straight to
 * AppSheetActionsCard and using the rest to decide which optional sections appear. Each optional
 * section hangs on one value: the row card on row, the warning line on hub.errorOf, the mail
 * checks on controller.hostCheck, and the log card on logs.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.AppHub
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.AppUpdate
import org.zalvotix.admin.health.HealthRow
import org.zalvotix.admin.health.LogView
import org.zalvotix.admin.model.Server

/** The sheet's contents: status, the action buttons, any engine error, then
 *  the mail checks (mail apps) and the log card. */
@Composable
internal fun ColumnScope.AppSheetBody(
    row: HealthRow?, hub: AppHub, server: Server, app: String,
    controller: Controller, logs: LogView?, title: String,
    doing: String?, result: String?, ask: MutableState<String?>,
    upd: AppUpdate?, logBusy: Boolean, scope: CoroutineScope,
    last: String?, raw: MutableState<Boolean>,
) {
    // A null row skips the status card entirely rather than drawing an empty one.
    row?.let { LpCard { AppSheetRowCard(it) } }
    LpCard {
        AppSheetActionsCard(
            controller, server, hub, app, title, doing, result, ask, upd,
            logs, logBusy, scope, last,
        )
    }
    // The engine error is looked up for this server and app on each composition, and null means no
    // note is shown.
    hub.errorOf(server, app)?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
    if (controller.hostCheck.isMailApp(app)) MailAppChecks(controller, server)
    // raw comes from the caller, so the show/hide state of the log lines lives outside LogsCard.
    logs?.let { LpCard { LogsCard(it, raw) } }
}
