/*
 * Draws one icon row for each of the hub's check rows, picking the icon, tint and detail text from
 * that row's check state.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.DomainsHub
import org.zalvotix.admin.domains.CheckState

@Composable
private fun ColumnScope.TemplatesCheckRows(hub: DomainsHub) {
  hub.checkRows.forEach { r ->
    val icon = when (r.state) {
      CheckState.OK -> LpIcons.checkCircle
      CheckState.UNKNOWN -> LpIcons.clock
      else -> LpIcons.warn
    }
    // This when has no else, so adding a CheckState value breaks compilation here until it gets a
    // tint.
    val tint = when (r.state) {
      CheckState.OK -> Lp.green
      CheckState.UNKNOWN -> Lp.faint
      CheckState.MISSING -> Lp.amber
      CheckState.DIFFERENT -> Lp.red
    }
    val detail = when (r.state) {
      CheckState.OK -> null
      CheckState.UNKNOWN -> r.found
      CheckState.MISSING -> "Not published yet"
      // take(90) keeps at most the first 90 characters, and shorter text passes unchanged.
      CheckState.DIFFERENT -> "Says: ${r.found.take(90)}"
    }
    IconRow(icon, tint, r.label, detail)
  }
}
