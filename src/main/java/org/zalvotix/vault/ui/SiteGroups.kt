package org.zalvotix.vault.ui

import org.zalvotix.admin.web.WebMatch

/**
 * Groups of registrable domains that belong to one site (amazon.de and amazon.co.uk, say). A page may
 * fill a credential saved for another domain of the same group. Exact matching still runs through
 * WebMatch.matches() first.
 */
object SiteGroups {

    /**
     * Duplicate domains collapse, since only membership is ever tested.
     */
    private fun domainFamilies(vararg d: String): Set<String> = d.toSet()

    // A vendor's country sites: base.<end> for each end, plus base.com.
    private fun country(base: String, vararg ends: String): Set<String> =
        ends.map { "$base.$it" }.toSet() + "$base.com"

    // Always added, unless one of their domains is excluded.
    val EXTRA: List<Set<String>> =
        listOf(
            // OVH
            domainFamilies(
                "ovh.com",
                "ovhcloud.com",
                "ovh.co.uk",
                "ovh.net",
                "ovh.ie",
                "ovh.de",
                "ovh.fr",
                "ovh.ca",
                "ovh.es",
                "ovh.it",
                "ovh.nl",
                "ovh.pl",
                "ovh.pt",
                "ovh.cz",
                "ovh.lt",
                "ovh.us",
                "ovh.com.au",
                "ovh.sn",
                "ovh.ma",
                "ovh.tn",
                "ovhcloud.net"
            )
        )

    // Used in place of the global groups when none are supplied.
    val BUILT_IN: List<Set<String>> =
        listOf(
            domainFamilies("google.com", "gmail.com", "googlemail.com", "youtube.com", "google.co.uk", "google.de", "google.fr", "google.ca", "google.com.au"),
            domainFamilies("microsoft.com", "microsoftonline.com", "live.com", "outlook.com", "office.com", "office365.com", "hotmail.com", "msn.com", "windows.com", "azure.com", "xbox.com", "skype.com", "sharepoint.com", "onedrive.com", "bing.com"),
            domainFamilies("apple.com", "icloud.com", "me.com", "mac.com"),
            country("amazon", "co.uk", "de", "fr", "it", "es", "ca", "com.au", "co.jp", "in", "nl", "com.br", "com.mx", "se", "pl", "sg") + domainFamilies("audible.com"),
            country("ebay", "co.uk", "de", "fr", "it", "es", "ca", "com.au", "ie", "at", "ch", "nl"),
            domainFamilies("paypal.com", "paypal.co.uk", "paypal.me"),
            domainFamilies("facebook.com", "messenger.com", "fb.com"),
            domainFamilies("yahoo.com", "ymail.com", "yahoo.co.uk", "yahoo.co.jp", "yahoo.de", "yahoo.fr", "rocketmail.com"),
            domainFamilies("twitter.com", "x.com"),
            domainFamilies("dropbox.com", "getdropbox.com"),
            domainFamilies("adobe.com", "adobe.io", "adobelogin.com"),
            domainFamilies("steampowered.com", "steamcommunity.com"),
            domainFamilies("playstation.com", "sonyentertainmentnetwork.com", "sony.com"),
            domainFamilies("proton.me", "protonmail.com", "protonvpn.com"),
            domainFamilies("mozilla.org", "mozilla.com", "firefox.com"),
            domainFamilies("atlassian.com", "atlassian.net", "bitbucket.org"),
            domainFamilies("github.com", "githubassets.com")
        )

    /** The groups used when nothing is supplied: BUILT_IN plus EXTRA. */
    val DEFAULT: List<Set<String>> =
        effective(
            custom = emptyList(),
            global = emptyList(),
            excluded = emptyList()
        )

    /**
     * The groups used for matching: the custom groups, then the global groups (or BUILT_IN when no global
     * groups are given), then EXTRA. A BUILT_IN or EXTRA family with any excluded domain is dropped.
     */
    fun effective(
        custom: List<Set<String>>,
        global: List<Set<String>>,
        excluded: List<Set<String>>
    ): List<Set<String>> {
        // One excluded domain is enough to drop a whole BUILT_IN or EXTRA family that contains it.
        val excludedDomains = excluded.flatten().toSet()
        val globals =
            if (global.isEmpty()) {
                // Exclusions filter BUILT_IN only. Supplied global groups and custom groups are
                // kept even if they hold an excluded domain.
                BUILT_IN.filter { g -> g.none { it in excludedDomains } }
            } else {
                global
            }
        // EXTRA obeys the same exclusions as BUILT_IN.
        val extrasLive = EXTRA.filter { g -> g.none { it in excludedDomains } }
        // Order does not change the result of matches(), because it tests any group.
        return custom + globals + extrasLive
    }

    private fun isIp(h: String) = h.matches(Regex("\\d{1,3}(\\.\\d{1,3}){3}"))

    /** True if [pageUrl] should fill the credential saved for [saved]. */
    fun matches(
        pageUrl: String,
        saved: String,
        privateHosts: Set<String> = emptySet(),
        groups: List<Set<String>> = DEFAULT
    ): Boolean {
        // An exact match returns here, before the https, IP and private-host checks below apply.
        if (WebMatch.matches(pageUrl, saved, privateHosts)) return true
        // Fail closed on every ambiguity (IP, no dot, private host). Group matching needs an https:// page;
        // the scheme is compared case-insensitively.
        if (!pageUrl.trim().startsWith("https://", true)) return false
        val ph = WebMatch.hostOf(pageUrl) ?: return false
        val sh = WebMatch.hostOf(saved) ?: return false
        // A host with no dot, such as "localhost", never matches by group.
        if (isIp(ph) || isIp(sh) || '.' !in ph || '.' !in sh) return false
        if (WebMatch.isPrivateHost(ph) || WebMatch.isPrivateHost(sh)) return false
        // Both hosts are compared by registrable domain. They must sit in the same group, and
        // sitting in two different groups fails.
        val a = WebMatch.registrable(ph)
        val b = WebMatch.registrable(sh)
        // With an empty group list, this is always false.
        return groups.any { g -> a in g && b in g }
    }

    /**
     * An empty saved list returns false.
     */
    fun matchesAny(
        pageUrl: String,
        saved: List<String>,
        privateHosts: Set<String> = emptySet(),
        groups: List<Set<String>> = DEFAULT
    ): Boolean = saved.any { matches(pageUrl, it, privateHosts, groups) }
}
