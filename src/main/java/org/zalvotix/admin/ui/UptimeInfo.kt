/*
 * Gives an info button explaining that each uptime bar is one day's share of answered looks, as
 * seen from this device.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.model.Server

@Composable
fun UptimeInfo(s: Server) = InfoButton(
    title = "Uptime",
    body = "Each bar is one day: the share of the app's looks that found ${s.name} " +
        "answering. A day with no look has no bar. It is only what this device saw, " +
        "so a day the device was off is not counted.",
)
