package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.app.CompanyMail
import org.zalvotix.admin.app.MailPolicy
import org.zalvotix.admin.provider.ProviderInfo

/**
 * The small facts we mark server companies with, and the plain sentences we say about them.
 *
 * The words of an explanation live here, where a person can read and change them without touching the layout
 * that draws them.
 */
object ProviderTags {
    /** A pill we draw on a server card. */
    const val FREE_CREDIT = "Free credit"
    /**
     * pills writes these words out itself, so changing a constant here must be matched there.
     */
    const val NOT_TESTED = "Not tested yet"

    /** The pills for one company, most important first. */
    fun pills(p: ProviderInfo): List<Pair<String, Color>> = listOfNotNull(
        "Not tested yet".takeIf { p.preview && !p.ready }?.let { it to Lp.amber },
        "Free credit".takeIf { p.freeCredit != null }?.let { it to Lp.green },
        CompanyMail.of(p.id)?.let { fact ->
            fact.policy.word to if (fact.policy == MailPolicy.OPEN) Lp.green else Lp.amber
        },
    )

    /** The whole explanation behind the pills, or null when there is nothing to say. */
    fun info(p: ProviderInfo): String? = listOfNotNull(notTestedInfo(p), p.freeCredit?.let { fc ->
        "${fc.text}. ${p.name} sets this offer. It varies, and it can change or end at any time. ${org.zalvotix.admin.brand.Brand.name} only connects you to ${p.name} and does not handle the credit. Checked ${fc.checked} at ${fc.url}."
    }, CompanyMail.of(p.id)?.let {
        // This when is an expression with no else branch, so a new MailPolicy value will not
        // compile until it gets its own sentence here.
        val what = when (it.policy) {
            MailPolicy.OPEN -> "lets email out"
            MailPolicy.ON_REQUEST -> "blocks email from new servers until you ask it to allow it"
            MailPolicy.BLOCKED -> "blocks email from its servers"
        }
        "${p.name} $what. Read on ${it.checked} at ${it.url}. Companies change this, so ${org.zalvotix.admin.brand.Brand.name} always checks the server itself once it exists, and that answer wins."
    }).joinToString("\n\n").ifBlank { null }

    /** The warning on a company whose connection has not been tried on a real account yet. */
    fun notTestedInfo(p: ProviderInfo): String? =
        if (p.preview && !p.ready) {
            "${org.zalvotix.admin.brand.Brand.name} has not tried its connection to ${p.name} on a real account yet. " +
                "It follows the company's published guide, so expect rough edges, and check what the app does before you rely on it."
        } else {
            // A null is dropped by listOfNotNull in info, so no empty paragraph or extra blank
            // line is left behind.
            null
        }

    /** [base] followed by the company's [info], or null when both are empty. */
    fun withInfo(base: String?, p: ProviderInfo): String? = listOfNotNull(base, info(p)).joinToString("\n\n").ifBlank { null }
}
