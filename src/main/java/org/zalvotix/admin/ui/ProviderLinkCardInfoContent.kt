/*
 * Shows an info button about why values are copied across, with a body that LinkRules.info builds
 * from the provider info.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.app.LinkRules
import org.zalvotix.admin.provider.ProviderInfo

@JvmInline
internal value class ProviderLinkCardInfoContent(private val info: ProviderInfo) :
  @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    InfoButton(title = "Why copy things across?", body = LinkRules.info(info))
  }
}
