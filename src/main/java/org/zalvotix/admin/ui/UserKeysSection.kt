/*
 * Builds the SSH keys card for one server user as a composable block. It starts with a count in
 * the title. Next comes one row per current key, drawn green when its fingerprint is among the
 * hub's protected fingerprints and cyan otherwise, followed by an add-this-device button and a
 * collapsible list of inactive keys. Every action funnels through runAdminAction with the shared
 * errorState. Key removal goes first through the hub's refusal check and then through askState for
 * confirmation. The caller owns errorState, askState and showOldState, so this code only reads and
 * writes them.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.bank.PubKey
import org.zalvotix.admin.model.plural
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerUser
import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.model.KeyHistory
import org.zalvotix.admin.model.Server

/** A key row's action: remove the key, after asking; a key that must stay says why instead. */
private fun KeyRowActions(
    hub: UsersHub,
    server: Server,
    name: String,
    k: PubKey,
    errorState: MutableState<String>,
    controller: Controller,
    askState: MutableState<Ask?>,
    app: Boolean,
): @Composable () -> Unit = {
    SmallIconButton(LpIcons.trash, "Remove ${k.comment.ifBlank { "this key" }}", danger = true) {
        // The refusal check runs before any confirmation, so a key the hub declines to remove
        // under the "removekey" operation never gets as far as an Ask.
        val refused = hub.refusal(server, name, "removekey", k.fp)
        // A non-null refusal goes straight to errorState. Otherwise askState receives an Ask whose
        // final lambda runs removeKey through runAdminAction, and the app flag adds a sentence
        // warning that this key is the app's own login.
        if (refused != null) errorState.value = refused
        else askState.value = Ask(
            "Remove this key?",
            "It can no longer log in as $name on ${server.name}." + (if (app) " This is the app's own login." else ""),
            "Remove",
        ) { runAdminAction(controller, errorState) { hub.removeKey(server, name, k.fp) } }
    }
}

// --- the SSH keys card of a user: every current key, a button to add this device's key,
//     and the keys that are no longer active, each with a way to put it back.

internal fun UserKeysSection(
    user: ServerUser,
    hub: UsersHub,
    server: Server,
    errorState: MutableState<String>,
    controller: Controller,
    name: String,
    busy: Boolean,
    old: List<KeyHistory>,
    showOldState: MutableState<Boolean>,
    askState: MutableState<Ask?>,
    app: Boolean,
): @Composable ColumnScope.() -> Unit = {
        CardTitle(
            LpIcons.key, "SSH keys",
            if (user.keys.isEmpty()) "None" else user.keys.size.plural("key"),
        )
        VSpace(8)
        val kept = hub.protectedFps(server)
        user.keys.forEachIndexed { i, k ->
            ListRowItem(
                LpIcons.key, if (k.fp in kept) Lp.green else Lp.cyan, i == 0,
                KeyRowActions(hub, server, name, k, errorState, controller, askState, app),
                content = KeyLabelContent(k, kept.filterNotNull().toSet()),
            )
        }
        VSpace(12)
        PillButton(
            label = "Add this device's key", icon = LpIcons.plus, onClick = {
                runAdminAction(controller, errorState, AddThisDeviceAction(hub, server, name))
            }, modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED, busy = busy,
        )
        // Keys that are no longer active: a toggle row, and when open, the list of them.
        if (old.isNotEmpty()) {
            // The spacer and toggle row exist only when there is at least one inactive key, so an
            // empty history leaves no toggle behind.
            VSpace(12)
            // Clicking anywhere on the row flips showOldState. Clipping before clickable keeps the
            // click feedback inside the rounded corners.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .clickable { showOldState.value = !showOldState.value }
                    .padding(vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The clock icon passes null as its content description, so accessibility services
                // skip it as decorative.
                Icon(LpIcons.clock, null, Modifier.size(18.dp), Lp.faint)
                Spacer(Modifier.width(10.dp))
                // The label shows the count, for example "No longer active (3)" for three entries.
                // Its weight of 1f takes the leftover width, which pushes the chevron to the row's
                // end.
                Text(
                    "No longer active (${old.size})",
                    Modifier.weight(1f), color = Lp.muted,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The chevron's content description reads "Hide" while the list is open and "Show"
                // while it is closed.
                Icon(
                    LpIcons.chevronDown, if (showOldState.value) "Hide" else "Show",
                    Modifier.size(18.dp), Lp.faint,
                )
            }
            // The list is drawn only while showOldState is true. Each put-back request is wrapped
            // in a PutBackAction and run with the same controller and errorState as removals.
            if (showOldState.value) {
                HistoryRows(controller, old) { k ->
                    runAdminAction(controller, errorState, PutBackAction(hub, k))
                }
            }
        }
    }
