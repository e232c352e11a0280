/*
 * Renders the details sheet for one company in the context of one job, reading everything from a
 * ProviderInfo plus the CompanyFacts and ProviderTags helpers. The job picks the header art,
 * selects the canNow text and automatic facts, and decides whether the caveat row appears. Most
 * rows below the header appear only when their data is present, so a sparse ProviderInfo yields a
 * short sheet. The close callback is used both by the sheet itself and after the optional action
 * button fires.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.ProviderJob

/**
 * Sheet describing one company for one job: where it is based, where its servers are,
 * what the app can do with it, and any caveats, prices, privacy notes and its site.
 */
@Composable
fun CompanySheet(
    c: Controller,
    info: ProviderInfo,
    job: ProviderJob,
    close: () -> Unit,
    /** Optional button shown at the bottom; runs its action, then closes the sheet. */
    action: Pair<String, () -> Unit>? = null,
) {
    // The SERVERS job gets server art and every other job gets globe art, with the provider id
    // passed alongside.
    val art = TopicArt.forProvider(info.id,
        if (job == ProviderJob.SERVERS) TopicArt.server else TopicArt.globe)

    // The subtitle falls back to the level's words when the company has no tagline, so it is never
    // left without text.
    LpSheet(title = info.name, subtitle = info.tagline ?: info.level.words, onClose = close,
        lead = { ProviderLogo(info.id, size = 36.dp, description = info.name) }) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            // Placed first in the column, so any link-refused cards for this company appear above
            // the rest of the sheet.
            LinkRefusedCards(c, info.id)

            TopicBlock(info.name, info.tagline ?: info.level.words, LpIcons.cloud, art = art,
                artHeight = 120.dp,
                logo = { ProviderLogo(info.id, size = 34.dp, description = info.name) })

            PageRow(
                icon = LpIcons.home,
                title = "Based in ${info.country}",
                body = null,
                trailing = if (Flags.has(info.country)) ({ FlagTile(info.country) }) else null,
            )

            // Countries where the company has servers.
            if (info.serversIn.isNotEmpty()) {
                // Skipped entirely when the company lists no server countries. The badge counts
                // them, using the singular word for one and the plural word for any other count.
                PageCard(icon = LpIcons.globe,
                         title = "Where its servers are",
                         badge = plural(info.serversIn.size, "country", "countries")) {
                    FlagRow(info.serversIn, size = 16, max = null)
                    Text(info.serversIn.joinToString(", "), style = MaterialTheme.typography.bodySmall,
                         color = Lp.muted)
                }
            }

            PageCard(icon = LpIcons.bolt,
                     title = "What ${Brand.name} can do",
                     tagColor = Lp.green) {
                // A job with no entry in canNow shows no text here, leaving only the fact chips.
                info.canNow[job]?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = Lp.ink) }

                // Each fact is a text and on-state pair, and the on-state is passed straight to
                // its chip.
                ChipRow { CompanyFacts.automatic(info, job).forEach { (text, on) -> MetaChip(text, null, on) } }
            }

            // A caveat is shown only for the SERVERS job, even when the company has one.
            info.caveat?.let { if (job == ProviderJob.SERVERS) PageRow(
                icon = LpIcons.infoCircle, title = "How it works", body = it, stylePair = TileTone.ORANGE) }

            ProviderTags.notTestedInfo(info)?.let { PageRow(
                icon = LpIcons.alert, title = "Not tested yet", body = it, stylePair = TileTone.ORANGE) }
            CompanyFacts.prices(info.id)?.let { PageRow(
                icon = LpIcons.activity, title = "Prices", body = it) }

            // A blank privacy string hides the row, just as a null does for the other optional
            // rows.
            if (info.privacy.isNotBlank()) PageRow(
                icon = LpIcons.shield, title = "Privacy", body = info.privacy,
                stylePair = TileTone.PURPLE)

            info.freeCredit?.let { PageRow(
                icon = LpIcons.star, title = "New accounts", body = it.text,
                stylePair = TileTone.GREEN) }

            // Tapping the row opens the site URL through the controller with app set to true.
            CompanyFacts.site(info)?.let { url ->
                PageRow(icon = LpIcons.external, onClick = { c.openUrl(url, app = true) },
                    title = "${info.name}'s site", body = null)
            }

            action?.let { (label, fire) ->
                PillButton(label, LpIcons.check, {
                    // The action runs before close, so it fires while the sheet is still open.
                    fire(); close()
                }, Modifier.fillMaxWidth(), style = PillStyle.PRIMARY)
            }
        }
    }
}

@Composable
private fun FlagTile(country: String) {
    // The fixed 42 dp box centres the 22 dp flag so it fills the same trailing slot as other row
    // content.
    Box(Modifier.size(42.dp), contentAlignment = Alignment.Center) {
        CountryFlag(country, height = 22.dp)
    }
}

/** Which company's details sheet is open, or null. */
var CompanyDetailsOpen: String? = null
