/*
 * Renders the second step of adding a machine: the command in a monospace box, an address picker
 * when there is more than one address, a copy button and any warning. Picking an address stores
 * its index in add.way and rebuilds add.command from that address and add.code. The box and the
 * copy button then show the new command.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontFamily
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.PillStyle

/** The second step: the command to run on the machine, with a way to copy it. */
internal class AddMachineRunContent(
  private val add: MachineAdd,
  private val model: VaultModel,
  private val desk: MachineDesk,
) : @Composable (ColumnScope) -> Unit {

  @Composable
  override fun invoke(scope: ColumnScope) {
    CardTitle(
      LpIcons.terminal,
      "Run this on the machine",
      "It is good for ten minutes and works once.",
    )
    EntryBox {
      Text(
        add.command,
        color = Lp.strong,
        style = MaterialTheme.typography.bodySmall,
        fontFamily = FontFamily.Monospace,
      )
    }
    // The address picker shows only when there is more than one address.
    if (add.ways.size > 1) {
      // The label clamps add.way into range; with three addresses and add.way at 5, coerceIn gives
      // 2, so the last address shows.
      Picker(
        LpIcons.globe,
        add.ways[add.way.coerceIn(add.ways.indices)].url,
        "The address it uses",
        add.ways.mapIndexed { i, way ->
          MenuItem(
            LpIcons.globe,
            way.url,
            go =
              // Choosing an address rebuilds the command for it.
              remember(add, i, desk, way) {
                {
                  add.way = i
                  // add.code is reused as is, so only the address inside the command changes.
                  add.command = desk.command(way, add.code)
                }
              },
          )
        },
      )
    }
    // The lambda reads add.command when clicked, so it copies whatever command is current.
    ButtonRow(
      listOf(
        Btn("Copy", LpIcons.copy, PillStyle.PRIMARY, true, onClick = remember(model, add) { { model.platform.copy(add.command) } }),
      ),
    )
    // The warning appears below the copy button.
    add.message?.let { Warn(it) }
  }
}
