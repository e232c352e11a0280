package org.zalvotix.admin.ui

import org.zalvotix.admin.health.HealthView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.Alignment
import androidx.compose.material3.Text
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * The body of the server's apps sheet: the apps used on this server, each tappable to open its
 * panel.
 */
internal class ServerAppsSheetContent(
  private val controller: Controller,
  private val server: Server,
  private val used: List<String>,
  private val apps: List<LoginApp>,
  private val close: () -> Unit,
) {
  @Composable
  fun ColumnScope.Content() {
    // The rows below own their gaps.
    CompositionLocalProvider(LocalGapsOwned provides true) {
      // The count is used.size, so it always equals the number of rows listed below.
      SectionHead(LpIcons.Grid, "On this server", used.size)
      // Rows keep the order of used, and a code such as "mail" opens the panel at "/app/mail".
      // Duplicate codes give duplicate rows.
      used.forEachIndexed { i, code ->
        val open = {
          close() // close the sheet, then open the app's panel
          controller.openPanel(
            server,
            "/app/" + code,
          )
        }
        // Only the first row passes true.
        EntryBox(
          i == 0,
          Modifier.clickable(role = Role.Button, onClick = open),
        ) {
          AppEntryContent(apps, server, code, controller)
        }
      }
    }
  }
}

/** One app in use on the server: its icon, its name, and a mark that it opens in the panel. */
@Composable
private fun AppEntryContent(apps: List<LoginApp>, server: Server, code: String, controller: Controller) {
  Row(verticalAlignment = Alignment.CenterVertically) {
    ServerAppIcon(server.id, code, 36.dp) { Icon(LpIcons.grid, null, Modifier.size(24.dp), Lp.cyan) }
    Spacer(Modifier.width(12.dp))
    Text(
      apps.firstOrNull { it.app.app == code }?.app?.name ?: HealthView.pretty(code),
      Modifier.weight(1f), color = Lp.ink, style = MaterialTheme.typography.bodyLarge,
    )
    Icon(LpIcons.external, "Open in ${server.name}'s panel", Modifier.size(18.dp), Lp.faint)
  }
}
