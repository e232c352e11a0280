package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

// Card body for choosing a new Keyring password: Back leaves the rebuild, Continue opens each server with the chosen password.
@Composable
internal fun ColumnScope.LockedScreenCardContent(
  choice: PwChoice,
  model: VaultModel,
  rebuilding: MutableState<Boolean>,
) {
  CardTitle(LpIcons.key, "New Keyring password", "For a fresh LibreVault Keyring.")
  // The platform copy function is handed over so the password choice can offer copying.
  PasswordChoice(choice, model.platform::copy)
  // Back only clears rebuilding and resets neither choice nor model; Continue passes choice.value,
  // the password currently chosen.
  ButtonRow(
    listOf(
      Btn("Back", LpIcons.arrowLeft) { rebuilding.value = false },
      spin(
        Btn(
          "Continue",
          LpIcons.check,
          PillStyle.POSITIVE,
          choice.valid,
        ) { model.openEachServer(choice.value) },
        model,
        "Opening…",
      ),
    ),
  )
}
