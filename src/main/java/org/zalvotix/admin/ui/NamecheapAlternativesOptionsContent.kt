/*
 * Builds the two option tiles shown when the registrar's API can't be used yet. Index 0 hands DNS
 * to the managed host, and any other index keeps DNS where it is with the records added by hand.
 * Each tile's click runs one of the private functions below. Each of these records the choice
 * through plans.choose, updates installer.choice and sends the controller back to Screen.Doors.
 */
package org.zalvotix.admin.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.DomainPlans
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.Installer

internal class NamecheapAlternativesOptionsContent(
  private val company: String,
  private val plans: DomainPlans,
  private val domain: String,
  private val controller: Controller,
  private val installer: Installer,
) : @Composable (Int) -> Unit {
  @Composable
  override operator fun invoke(it: Int) {
    when (it) {
      // remember is keyed on every value the click captures. The lambda is rebuilt only when one
      // of them changes, and otherwise stays the same instance across recompositions.
      0 ->
        LinkTile(
          icon = NamecheapAlternativesLogoContent(plans, company),
          title = "Use $company",
          body = "Free DNS that ${Brand.name} sets up",
          chip = "Recommended",
          chipColor = Lp.green,
          onClick =
            remember(plans, domain, controller, installer) {
              { namecheapToManaged(plans, domain, controller, installer) }
            },
        )
      else ->
        LinkTile(
          icon = { Icon(Icons.Outlined.Edit, contentDescription = null) },
          title = "Add them myself",
          body = "Copy a short list into Namecheap",
          chip = "Manual",
          chipColor = Lp.faint,
          onClick =
            remember(domain, controller, plans, installer) {
              { namecheapBySelf(domain, controller, plans, installer) }
            },
        )
    }
  }
}

/** Hands [domain]'s DNS to the managed host, and goes back to the install. */
private fun namecheapToManaged(plans: DomainPlans, domain: String, controller: Controller, installer: Installer) {
  // If there is no hostId there is no managed host to move to, so the click does nothing: no
  // choice is recorded and the screen stays.
  val managed = plans.hostId ?: return
  plans.choose(domain, "managed", installer.domainServer)
  installer.choice.dns = managed
  installer.choice.move = true
  // Clears any earlier error on the choice; the manual path leaves error unchanged.
  installer.choice.error = ""
  controller.screen = Screen.Doors
}

/** Keeps [domain]'s DNS where it is, with the records set by hand, and goes back to the install. */
private fun namecheapBySelf(domain: String, controller: Controller, plans: DomainPlans, installer: Installer) {
  plans.choose(domain, "self", installer.domainServer)
  installer.choice.dns = "manual"
  installer.choice.move = false
  controller.screen = Screen.Doors
}
