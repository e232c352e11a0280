/*
 * Draws the managed DNS host's logo at 32 dp, chosen by plans.hostId, with company as the image's
 * accessibility description.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.DomainPlans

internal class NamecheapAlternativesLogoContent(
  private val plans: DomainPlans,
  private val company: String,
) : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    ProviderLogo(slug = plans.hostId, size = 32.dp, description = company)
  }
}
