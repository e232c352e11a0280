/*
 * Shows a wanted record's name, type and value, plus the value found now unless the row is Done.
 * For rows still To do or Wrong that can't be handled automatically, it also shows a manual
 * instruction naming where to add the record.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsWantedHub
import org.zalvotix.admin.app.WantedRow
import org.zalvotix.admin.install.DnsRecordsStep
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode

@Composable
private fun ColumnScope.WantedRecordDetails(
  row: WantedRow,
  controller: Controller,
  ctx: StepCtx,
  step: DnsRecordsStep,
  hub: DnsWantedHub,
) {
  Text("${row.fqdn}  ${row.edit.type}", style = MaterialTheme.typography.bodyMedium)
  Text(row.value, color = Lp.ink, style = MaterialTheme.typography.bodySmall)
  // The found value is hidden for Done rows and whenever it is blank.
  if (row.status != "Done" && row.found.isNotBlank())
    Text("Now: ${row.found}", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
  // Any other status, such as Done, gets no instruction.
  if (row.status == "To do" || row.status == "Wrong") {
    // Automatic needs both an editable domain and a step mode other than MANUAL, so failing either
    // one shows the manual hint.
    val automatic = controller.domains.canEdit(row.domain) &&
      ctx.mode(step.id) != StepMode.MANUAL
    if (!automatic) {
      Text(
        text = "Add it in ${hub.whereTo(row.domain)}: name ${row.edit.name}, type ${row.edit.type}, value ${row.value}",
        color = Lp.faint,
        style = MaterialTheme.typography.bodySmall,
      )
    }
  }
}
