/*
 * Gives an info button explaining that, until the named server is updated, its Health page shows
 * the health check.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.model.Server

@Composable
fun HealthSectionInfo(s: Server) = InfoButton(
    title = "Needs ZalvoTix 0.10.58",
    body = "The Health page, restart buttons and alerts for apps read a report that " +
        "ZalvoTix 0.10.58 and newer can give. Until ${s.name} is updated, the " +
        "page shows the health check instead.",
)
