package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.platform.PartnerApps
import org.zalvotix.admin.platform.SecretsStatus

/**
 * A short line about LibreVault with a way onward. It renders nothing once the vault is
 * available and no approval is waiting. Otherwise it reads whatever is true: available but
 * not allowed yet, not set up yet, locked, or not installed, and offers the matching button
 * (open, install, set up, or unlock), the partner's own icon beside the words.
 *
 * Words and routing come from the shared [LibreVaultNeeded]. [lockedLine] is the caller's own
 * wording for the locked case only; everything else reads the default phrasings.
 */
@Composable
fun LibreVaultLine(c: Controller, keeps: String = "passwords and keys", lockedLine: String? = null) {
  // Past this return, an available vault always means an approval is still waiting.
  if (c.secretsAvailable && !c.vaultApprovalWaiting) return
  // A LOCKED status also covers a vault that was never set up, so notSetUp separates the two.
  val needsSetUp = !c.secretsAvailable && c.secrets.status == SecretsStatus.LOCKED &&
    LibreVaultNeeded.notSetUp(c)
  val line =
    when {
      c.secretsAvailable -> "Allow ${Brand.name} in LibreVault to continue."
      needsSetUp -> "${LibreVaultNeeded.setUpLine(c)} It keeps your $keeps."
      c.secrets.status == SecretsStatus.LOCKED -> lockedLine ?: "Unlock LibreVault to continue."
      else -> "LibreVault keeps your $keeps. It isn't installed."
    }

  Column(
    modifier = Modifier.fillMaxWidth().insetGlass().padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Row(verticalAlignment = Alignment.CenterVertically) {
      // Without a partner icon the spacer is skipped too, so the text starts at the edge.
      PartnerIcons.bitmap(PartnerApps.libreVault)?.let {
        Image(it, null, modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(10.dp))
      }
      // Weight lets the text wrap within whatever width the icon leaves.
      Text(line, color = Lp.ink, fontSize = 14.sp, modifier = Modifier.weight(1f))
    }
    when {
      // Reached only while approval is waiting; it uses the same route as unlocking.
      c.secretsAvailable ->
        PillButton(
          "Open LibreVault",
          LpIcons.lock,
          { LibreVaultNeeded.unlock(c) },
          Modifier.fillMaxWidth(),
          PillStyle.PRIMARY,
        )
      // needsSetUp requires LOCKED, so it never overlaps NOT_INSTALLED.
      c.secrets.status == SecretsStatus.NOT_INSTALLED ->
        PillButton("Install LibreVault", LpIcons.download, { LibreVaultNeeded.install(c) }, Modifier.fillMaxWidth(), PillStyle.POSITIVE)
      needsSetUp ->
        PillButton("Set up LibreVault", LpIcons.libreVault, { LibreVaultNeeded.setUp(c) }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
      else ->
        PillButton("Unlock LibreVault", LpIcons.lock, { LibreVaultNeeded.unlock(c) }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    }
  }
}

/**
 * The logins-held notice: shown only while company keys are being held in this device's
 * keyring and at least one is held. Nothing of the logins is shown, only the fact of it.
 */
@Composable
fun HeldLoginsLine(c: Controller) {
  // Both must hold; holding with nothing held shows nothing.
  if (!c.companyKeys.holding || !c.companyKeys.anyHeld()) return
  NoteLine(
    "Kept in this device's keyring for now. They move into LibreVault by themselves once you install it.",
    Lp.green,
    LpIcons.key,
  )
}
