package org.zalvotix.admin.app

/** The company behind a server, whichever way it was found. */
class HostingView(
    val company: HostCompany?,
    val how: HostedBy.How?,
    /** Whether the server's provider type names a known company. */
    val linked: Boolean,
    /** The provider panel, or the company's panel. */
    val panel: String?,
    /** Whether a console can be reached from here. */
    val consoleOffered: Boolean
)
