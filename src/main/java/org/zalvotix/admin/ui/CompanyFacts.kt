package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.contabo.ContaboCatalogue
import org.zalvotix.admin.njalla.NjallaCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.provider.ProviderJob

/**
 * Plain-word facts about one company: the labelled pills shown for it, its published price range
 * and the page to send someone to.
 */
internal object CompanyFacts {

    /**
     * The short, point-by-point summary of a company for one job, each fact paired with its colour.
     */
    fun automatic(info: ProviderInfo, job: ProviderJob): List<Pair<String, Color>> = buildList {
        if (job == ProviderJob.SERVERS && info.id != "any-vps") add(automationPill(info.serversAutomation))
        // Readiness counts only once the company is built for this job.
        add(
            if (info.builtFor(job)) (if (info.ready) "Tested" else "Works") to Lp.green else "Coming soon" to Lp.muted,
        )
        if (info.freeDns) add("Free DNS" to Lp.green)
        if (info.mostPrivate) add(privatePill())
        // Anything not built yet is named as coming later.
        info.planned.forEach { add("Later: $it" to Lp.muted) }
    }

    /**
     * The price range from the company's catalogue as one sentence, or null where there is no
     * catalogue or no plan with a monthly price above zero. Amounts are before VAT.
     */
    fun prices(id: String): String? {
        // Plans at zero or below are dropped, so a free plan never sets the low end.
        val plans = when (id) {
            "contabo" -> ContaboCatalogue.catalogue().plans
            "njalla" -> NjallaCatalogue.catalogue().plans
            else -> return null
        }.filter { it.monthly > 0.0 }
        if (plans.isEmpty()) return null

        // Only the first plan's currency is read and used for every price. EUR shows as "€", any
        // other code as the code plus a space, e.g. "USD 5.00".
        val symbol = if (plans.first().currency == "EUR") "€" else plans.first().currency + " "
        val low = plans.minOf { it.monthly }
        val high = plans.maxOf { it.monthly }
        // String.format uses the default locale, so the decimal mark may be a comma. 4.5 becomes
        // "€4.50".
        fun fmt(v: Double) = symbol + "%.2f".format(v)
        return if (low == high) "${fmt(low)} a month, before VAT"
        else "From ${fmt(low)} to ${fmt(high)} a month, before VAT"
    }

    /**
     * Where to send someone to look at a company: its sign-up page if it has one, otherwise its
     * guide page.
     */
    fun site(info: ProviderInfo): String? = info.signUpUrl ?: info.guideUrl
}
