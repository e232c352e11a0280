package org.zalvotix.admin.app

/**
 * Who hosts a server, and how that was learned.
 */
class HostedBy(val how: How, val company: HostCompany?) {

    enum class How {
        /** The company of the server's linked provider. */
        LINKED,
        /** Found from the server's address. */
        LOOKUP,
        /** A private or local address, so no company holds it. */
        HOME;
    }

    /**
     * HOME is built without a company, so its title names none; the other kinds name the company.
     */
    val title: String get() = if (how == How.HOME) "At home" else "Hosted by ${company?.name}"

    /** Where that knowledge came from. */
    val line: String get() = when (how) {
        How.LINKED -> "Linked company"
        How.LOOKUP -> "Found from its address"
        How.HOME   -> "On your own network"
    }
}
