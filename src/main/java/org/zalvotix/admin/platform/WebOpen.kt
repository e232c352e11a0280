package org.zalvotix.admin.platform

/**
 * Everything that varies about one opening of a web session — the one
 * shape [WebTabs.open] takes.
 *
 * [pins] maps a host to the pin expected for it. [untrusted] receives a
 * link together with an address. [log] receives one line at a time.
 */
class WebOpen(
    val title: String,
    val url: String,
    val beforeLoad: String? = null,
    val profile: String? = null,
    val pins: Map<String, String> = emptyMap(),
    val saveToken: ((String) -> Unit)? = null,
    val openOutside: (String) -> Unit = {},
    val untrusted: (link: String, address: String) -> Unit = { _, _ -> },
    val moved: (host: String) -> Unit = {},
    val signedOut: (() -> Unit)? = null,
    val openTab: ((String) -> Unit)? = null,
    val retitle: (String) -> Unit = {},
    val anySite: Boolean = false,
    /** Opens a link in a real browser window; null where there is none. */
    val inBrowser: ((String) -> Unit)? = null,
    val log: (String) -> Unit = {},
)
