/*
 * Gives a per-server composable that places that server's grid card inside ServerLook, all using
 * one controller.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

internal fun ServerGridItemContent(c: Controller): @Composable (Server) -> Unit = { s ->
    ServerLook(c, s, content = ServerGridCardContent(c, s))
}
