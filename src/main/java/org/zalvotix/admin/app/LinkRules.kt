package org.zalvotix.admin.app

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.provider.ProviderInfo

/** What the link step shows, and how we judge what was pasted. These are about
 *  plain text and never turn on the key's shape: what counts as a provider key
 *  lives with the provider. */
internal object LinkRules {

    /** The fields the person actually reads. The ones we fill ourselves stay
     *  out of sight. */
    fun shown(info: ProviderInfo) = info.fields.filterNot { it.auto }

    /** Pull only what we asked for out of what was found on the clipboard, and
     *  nothing else. Text that matches no field's pattern is rejected rather
     *  than remembered. */
    fun fromClipboard(info: ProviderInfo, text: String?): Map<String, String> {
        // A null clipboard reads the same as an empty one once trimmed.
        val s = text?.trim().orEmpty()
        // The length limit applies after trimming, so empty text or anything over 400 characters
        // yields no fields at all.
        if (s.isEmpty() || s.length > 400) return emptyMap()
        // Fields without a watch pattern never match, and the pattern must cover the whole text.
        // When several match, the earliest field in the list wins.
        val hit = info.fields.firstOrNull { f -> f.watch?.let { Regex(it).matches(s) } == true }
            ?: return emptyMap()
        // The whole trimmed text is stored under that one field's key.
        return mapOf(hit.key to s)
    }

    /** How a field's text is shown on screen: dots, with the last four shown,
     *  so the person can see that what is there is right. */
    fun mask(v: String): String =
        if (v.length <= 4) "•".repeat(v.length) else "•".repeat(8) + v.takeLast(4)

    /** Whether what was typed looks like an IPv4 or IPv6 address. */
    fun isAddress(s: String): Boolean =
        "\\d{1,3}(?:\\.\\d{1,3}){3}".toRegex().matches(s.trim()) ||
            (":" in s && s.trim().matches("[0-9a-fA-F:]{3,45}".toRegex()))

    /** Translate the occasional message we understand into one the person can act
     *  on, and leave every other message alone. */
    fun problem(info: ProviderInfo, message: String, ip: String): String =
        if (info.id == "namecheap" &&
            message == "Namecheap does not accept requests from that address. Add this computer's public address to the allowed list on Namecheap's API page, and type the same one here." &&
            ip.isNotBlank())
            "Namecheap hasn't allowed $ip yet — add it under Whitelisted IPs, then try again."
        else message

    /**
     * Only counts 2 to 5 get words. Any other count falls back to digits, e.g. 7 gives "7 steps".
     */
    fun stepsTitle(n: Int): String = when (n) {
        2 -> "Two quick steps"
        3 -> "Three quick steps"
        4 -> "Four quick steps"
        5 -> "Five quick steps"
        else -> "$n steps"
    }

    /** Plain-language, from what the provider was asked to do. */
    fun line(info: ProviderInfo): String {
        val jobs = info.jobs.map { it.name }
        // Order matters: a provider with both DNS and SERVERS jobs gets the web-address line.
        return when {
            "DNS" in jobs || "DOMAINS" in jobs -> "So ${Brand.name} can fix your web addresses"
            "SERVERS" in jobs -> "So ${Brand.name} can set up servers there"
            "STORAGE" in jobs -> "So ${Brand.name} can keep backups there"
            else -> "So ${Brand.name} can work with your account"
        }
    }

    /**
     * The provider's own text wins. The stock wording is used only when linkInfo is null.
     */
    fun info(info: ProviderInfo): String = info.linkInfo
        ?: "${info.name} has no \"approve\" button, so you copy its key across. It is checked once with a read-only question and kept only in your vault. You can delete the key on ${info.name}'s site at any time."
}
