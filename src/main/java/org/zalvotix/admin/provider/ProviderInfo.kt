package org.zalvotix.admin.provider

/**
 * One company ZalvoTix knows about.
 */
class ProviderInfo(
    /** Stable id, never shown. */
    val id: String,
    /** The name a user sees. */
    val name: String,
    /** Jobs this company can do for you. */
    val jobs: List<ProviderJob>,
    /** How ZalvoTix gets into the company; see [ProviderLevel]. */
    val level: ProviderLevel,
    /** Where the data goes, in short. */
    val country: String,
    /** Privacy, one line. */
    val privacy: String,
    /** What you can already do with it, per job (empty if none). */
    val canNow: Map<ProviderJob, String>,
    /** Jobs that exist but we have not built for it yet. */
    val planned: List<String> = emptyList(),
    /** What it can do. */
    val capabilities: Set<Capability> = emptySet(),
    /** Ordered connect steps, or empty for providers with no wizard. */
    val steps: List<ConnectStep> = emptyList(),
    /** The keys the company makes and what to paste them as. */
    val fields: List<SecretField> = emptyList(),
    /** True when ZalvoTix can drive this provider today. */
    val ready: Boolean = false,
    /** True for a company offered as a preview; see [built]. */
    val preview: Boolean = false,
    /** The free trial on offer, if any. */
    val freeCredit: FreeCredit? = null,
    /** Whether a key for this provider can be checked by asking it. */
    val verifiable: Boolean = true,
    /** The real sign-up page, or null. */
    val signUpUrl: String? = null,
    /** One plain line on how the service actually works, where that matters. */
    val caveat: String? = null,
    /** A step-by-step guide, or null. */
    val guideUrl: String? = null,
    /** Whether this is a company we put forward to users. */
    val recommended: Boolean = true,
    /** A note shown when buying from this company, or null. */
    val buyNote: String? = null,
    /** Whether domains can be bought from the company directly. */
    val sellsDomainsHere: Boolean = true,
    /** Whether the company offers free DNS. */
    val freeDns: Boolean = false,
    /** How much of the setup this provider automates: "full", "half" or "guided". */
    val automation: String = "full",
    /** The server locations this company sells, as short city codes. Empty means
     *  we do not know. */
    val serversIn: List<String> = emptyList(),
    /** Whether we recommend this company for servers. */
    val serversRecommended: Boolean = false,
    /** How much setup its servers need, on the same scale as [automation]. */
    val serversAutomation: String = "semi",
    /** One line describing what the service is. */
    val tagline: String? = null,
    /** A longer paragraph on what the service is and who it suits. */
    val about: String? = null,
    /** Whether we recommend this company for DNS. */
    val dnsRecommended: Boolean = false,
    /** Whether this is the company that keeps least about you. */
    val mostPrivate: Boolean = false,
    /** Name-server path, e.g. `/nameServer`; null where there is none. */
    val nameserverPath: String? = null,
    /** Record-creation path, e.g. `/dns/record`; null where there is none. */
    val recordPath: String? = null,
    /** The website guide for a guided provider, or null. */
    val guided: GuidedWeb? = null,
    /** Extra information on where domains can be bought, or null. */
    val linkInfo: String? = null,
) {
    /** Ready, or a preview while previews are switched on. */
    val built: Boolean get() = ready || (preview && ProviderCatalogue.previews)

    /** Whether ZalvoTix handles [job] for this company now: built, or a
     *  preview when the job is servers. */
    fun builtFor(job: ProviderJob): Boolean = built || (preview && job == ProviderJob.SERVERS)
}
