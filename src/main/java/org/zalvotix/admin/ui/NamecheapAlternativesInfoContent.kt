/*
 * Shows an info button that explains when the registrar will let its API be turned on, and what to
 * do until then. The text offers moving DNS to [company] for free or adding the records by hand.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.brand.Brand

@JvmInline
internal value class NamecheapAlternativesInfoContent(private val company: String) :
  @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    // The body reads company and Brand.name each time this composes, so a changed company name
    // shows on the next recomposition.
    InfoButton(
      title = "When Namecheap allows its API",
      body =
        "New Namecheap accounts sometimes can't turn the API on yet: Namecheap's own rules say the " +
          "account needs 20 or more domains, \$50 in its balance, or \$50 spent in the last 2 years. " +
          "Until then you can move the domain's DNS to $company, which is free, and ${Brand.name} " +
          "keeps the records for you, or add the records yourself.",
    )
  }
}
