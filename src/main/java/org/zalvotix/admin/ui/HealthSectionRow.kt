/*
 * Draws one health row as a half tile that opens its app when tapped.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.HealthRow
import org.zalvotix.admin.model.Server

@Composable
fun HealthSectionRow(index: Int, fine: List<HealthRow>, c: Controller, s: Server) {
    val row = fine[index]
    // Uses the server's tile title for this app when one exists and isn't blank, else the row's
    // own title.
    val shown = c.pair.tiles[s.id]?.firstOrNull { it.app == row.id }?.title?.takeIf { it.isNotBlank() } ?: row.title
    val sub = row.detail
    val tag = serviceMark(row.light)
    val open = remember(c, s, row) { { c.apps.open(s, row.id) } }
    HalfTile({ HealthSectionServiceLogo(s, row).Content() }, shown, sub, tag, onOpen = open)
}
