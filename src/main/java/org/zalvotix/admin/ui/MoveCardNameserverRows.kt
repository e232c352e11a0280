/*
 * Adds one copy row to the enclosing column for each name server in the move state, in list order,
 * and adds nothing for an empty list. Tapping a row copies that server.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState

@Composable
fun ColumnScope.MoveCardNameserverRows(
    m: DnsMoveState,
    clip: ClipboardManager,
    controller: Controller,
) {
    m.nameservers.forEach { ns ->
        CopyRow("Name server", ns) {
            clip.setText(AnnotatedString(ns))
            controller.say("Copied.")
        }
    }
}
