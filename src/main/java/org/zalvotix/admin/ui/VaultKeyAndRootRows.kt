package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.HardenStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.platform.SecretsStatus

/** A small green tick: the thing is done. */
@Composable
internal fun DoneTick() {
  Icon(LpIcons.checkCircle, "Done", Modifier.size(20.dp), tint = Lp.green)
}

// ── SAFER LOGINS · the server key and the root password kept in LibreVault ─
// Two rows: whether the server key is in LibreVault, and whether the root
// password is kept there, with its status line and the buttons that fix it.
internal class VaultKeyAndRootRows(
  private val vaultKey: Boolean,
  private val pwKept: Boolean?,
  private val controller: Controller,
  private val rootA: Actor,
  private val admin: Boolean?,
  private val hereLower: String,
  private val ctx: StepCtx,
  private val keeperOpen: Boolean,
) {
  @Composable
  operator fun ColumnScope.invoke() {
    // Server key in LibreVault: green with a tick once it is there.
    PageRow(LpIcons.key, "Server key in LibreVault",
      "Lets a new phone or PC add its own key",
      if (vaultKey) TileTone.GREEN else TileTone.BLUE,
      trailing = {
        if (vaultKey) DoneTick()
      },
    )

    // The root password: "Automatic" chip when kept; otherwise the first
    // matching status line.
    PageRow(LpIcons.lock, "Root password",
      when {
        // pwKept has three states: true means kept, false means not kept, and null means not yet
        // known.
        pwKept == true -> "Kept in LibreVault, for the hosting company's console"
        // First match wins: approval waiting → installer working → real
        // error → still checking → no login yet.
        pwKept == false && controller.vaultApprovalWaiting ->
          "Allow " + Brand.name + " in LibreVault to read it"
        // Checked before the error, so a retry in progress shows its progress text. Blank progress
        // falls back to the generic line.
        rootA.busy -> rootA.progress.ifBlank { "Making it\u2026" }
        // The error text is shown as it is; the condition above already checked that it is not
        // null.
        rootA.error != null -> rootA.error!!
        pwKept == null ->
          if (controller.secrets.status == SecretsStatus.LOCKED)
            "LibreVault is locked: unlock it"
          else "Checking LibreVault\u2026"
        // Blocked on the login yet: one sentence that says which to finish.
        admin != true -> "Needs this " + hereLower + "'s root login first (above)"
        else -> "Made by itself soon. Or press Try again"
      },
      if (pwKept == true) TileTone.GREEN
      else if (rootA.error != null && !rootA.busy) TileTone.AMBER
      else TileTone.BLUE,
      if (pwKept == true) {
        // Empty in every other state, so the Automatic chip appears only when the password is
        // kept.
        listOf("Automatic" to Lp.green)
      } else emptyList(),
      trailing = {
        Row(verticalAlignment = Alignment.CenterVertically) {
          // Kept: a button to show it from LibreVault, then a tick.
          if (pwKept == true) {
            PillButton(
              "Show root password",
              LpIcons.key,
              { LibreVaultNeeded.unlock(controller) },
              Modifier,
              PillStyle.FILLED,
              compact = true,
            )
            Spacer(Modifier.width(8.dp))
            DoneTick()
          }
          // Busy and error never show together. The amber tone and Try again both need !busy, so a
          // retry shows only the spinner.
          if (rootA.busy) LoadingDot()
          // Stopped with an error: Try again makes the password anew.
          if (rootA.error != null && !rootA.busy)
            PillButton(
              "Try again",
              LpIcons.refresh,
              { rootA.run(HardenStep, ctx, StepChoice("rootpwnew", "Make a root password")) },
              Modifier,
              PillStyle.PRIMARY,
              compact = true,
            )
          // With the root login in hand, the menu to make a new one.
          if (keeperOpen && admin == true)
            // Shown only with the keeper open and admin exactly true, not null. It is told whether
            // a password is already kept.
            NewRootPasswordMenu(pwKept == true,
              { rootA.run(HardenStep, ctx, StepChoice("rootpwnew", "Make a new root password")) })
        }
      },
    )
  }
}
