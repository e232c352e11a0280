/*
 * Renders the first step of adding a machine as column content, where every choice is written
 * straight into the shared add state that later steps read. The folder label falls back to "Choose
 * its folder" when add.folderId matches no entry. An empty folder list gives one info item whose
 * action does nothing. The mode label comes from modeWords on whichever of "ask" or "allow" was
 * stored. The button stays disabled until add.ready holds, and it is passed through spin with the
 * model.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.PillStyle

/** The first step: what to call it, which folder it reads, and when it reads. */
internal class AddMachineFormContent(
  private val add: MachineAdd,
  private val folders: List<Map.Entry<String, String>>,
  private val desk: MachineDesk,
  private val view: ServerView,
  private val model: VaultModel,
) : @Composable (ColumnScope) -> Unit {

  /**
   * The scope parameter is not used; the content goes straight into the caller's column.
   */
  @Composable
  override fun invoke(scope: ColumnScope) {
    CardTitle(LpIcons.terminal, "Which machine", "It reads one folder. Nothing else in your vault.")
    // The label is empty, so the placeholder carries the hint, and each edit is stored at once in
    // add.name.
    LpField(
      "",
      add.name,
      { add.name = it },
      placeholder = "Name, like Build box",
    )
    // Which folder it reads.
    Picker(
      LpIcons.folder,
      folders.firstOrNull { it.key == add.folderId }?.value ?: "Choose its folder",
      "Its folder",
      if (folders.isEmpty()) listOf(MenuItem(LpIcons.infoCircle, "No folders yet", "Make one under Folders first", go = {}))
      else folders.map { (id, name) ->
        MenuItem(
          LpIcons.folder,
          name,
          go = remember(add, id) { { add.folderId = id } },
        )
      },
    )
    // When it reads: ask each time, or allow without a question.
    Picker(
      LpIcons.shield,
      modeWords(add.mode),
      "When it reads",
      listOf(
        MenuItem(
          LpIcons.shield,
          "Ask me first",
          "A question on your screen each time",
          go = remember(add) { { add.mode = "ask" } },
        ),
        MenuItem(
          LpIcons.unlock,
          "Allow",
          "No question; for low-value things",
          go = remember(add) { { add.mode = "allow" } },
        ),
      ),
    )
    // The warning shows only while add.message is non-null, placed just above the button.
    add.message?.let { Warn(it) }
    // remember keeps the same click lambda across recompositions while desk and view stay the
    // same, so makeCommand always gets the current view.
    ButtonRow(
      listOf(
        Btn(
          "Show the command",
          LpIcons.arrowRight,
          PillStyle.POSITIVE,
          enabled = add.ready,
          onClick = remember(desk, view) { { desk.makeCommand(view) } },
        ).spin(model, "Working…"),
      ),
    )
  }
}
