/*
 * Wraps ServerGridCard for one controller and server in a composable lambda that takes no
 * arguments.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

internal fun ServerGridCardContent(c: Controller, s: Server): @Composable () -> Unit = {
    ServerGridCard(c, s)
}
