/*
 * Holds the app's usage terms as fixed text in several lengths, kept apart from any screen code.
 * The text comes as three welcome pairs, four heading-and-text blocks, full prose in which
 * headings are marked with a leading '#', and five short summary lines. Alongside sit a version
 * number, a date and the addresses of the full terms, privacy and donation pages. Every member is
 * a const or read-only val on a singleton object, so there is no state and no call order to
 * respect.
 */
package org.zalvotix.admin.app

/**
 * The usage terms, kept apart from the UI so they read as the document they are rather than code.
 */
object Terms {
    /** Version of the terms; bump it when the terms change materially and re-agreement is required. */
    const val VERSION = 1
    /**
     * Stored as a plain string rather than a date value, so nothing here parses or compares it.
     */
    const val DATE = "6 November 2026"
    /**
     * A const String, so it is a compile-time constant and can be used wherever Kotlin requires
     * one, such as annotation arguments.
     */
    const val FULL_URL = "https://admin-app.example/terms"
    /**
     * The page that the Privacy section of FULL sends readers to for the detail; unlike the other
     * two addresses, it ends with a slash.
     */
    const val PRIVACY_URL = "https://admin-app.example/privacy/"
    /** Donation page. */
    const val DONATE_URL = "https://admin-app.example/donate"

    /** Three plain welcome lines. */
    val WELCOME_LINES: List<Pair<String, String>> = listOf(
        "Your data stays yours" to "Nothing goes through us. No ads, no tracking.",
        "You're in charge" to "ZalvoTix only changes servers you choose, when you say so.",
        "Free, as it is" to "No warranty. Keep backups of anything that matters.",
    )

    /** Short version, as heading and text pairs. */
    val BLOCKS: List<Pair<String, String>> = listOf(
        "Free software, as it is" to "No warranty of any kind.",
        "Your servers, your choices" to "Installing, erasing, encrypting, ordering and updating are your decisions.",
        "What we're not responsible for" to "Lost data, broken or overloaded servers, downtime, bills, or how servers are used.",
        "Orders" to "Between you and the company you buy from. ZalvoTix takes no cut.",
    )

    /**
     * Holds no lines at VERSION 1, while every other text list in this object has entries.
     */
    val WHAT_CHANGED: List<String> = emptyList()

    /** Flat prose, headings prefixed with '#'. */
    val FULL: List<String> = listOf(
        "# What this is",
        "ZalvoTix is free software released under the GNU Affero General Public License, version 3 or later. These terms describe how you may use the ZalvoTix app and the ZalvoTix software that runs on your servers.",
        "# No warranty",
        "The software is provided as it is, without warranty of any kind, to the extent the law allows. We do not promise that it is free of mistakes, that it will keep working, or that it fits your purpose.",
        "# You are in charge",
        "ZalvoTix acts only on servers, accounts and companies that you connect to it. When it installs, erases, encrypts, orders, renews, updates or deletes something, it does so because you asked it to or because you switched on a setting that does. You are responsible for those choices.",
        "# Your data and your backups",
        "Your data stays on your devices and your servers. We do not run a service that stores it. You are responsible for keeping backups and for keeping your vault password and recovery kit safe. If you lose them, nobody can get your data back for you.",
        "# Other companies",
        "When you buy a server or a web address, you buy it from that company, on its terms, with your own account. ZalvoTix places the order for you, takes no cut and is not part of the contract. Prices, availability and bills are the company's.",
        "# Limits of responsibility",
        "To the extent the law allows, the people who make ZalvoTix are not liable for lost data, broken or overloaded servers, downtime, bills from hosting or domain companies, or how you use your servers.",
        "# Privacy",
        "The app talks only to the servers and companies you connect, to your own vault, and to the ZalvoTix update server when you allow it. It has no trackers, no analytics and no advertising. See the privacy page for the detail.",
        "# Changes",
        "These terms have a version number. When they change in a way that matters, the app asks you to read and agree again before you carry on.",
    )

    /** Short summary lines. */
    val IN_SHORT: List<String> = listOf(
        "ZalvoTix is free software, given as it is, with no warranty.",
        "You choose what it does to your servers. Installing, erasing, encrypting, ordering and updating are your decisions.",
        "We are not responsible for lost data, broken or overloaded servers, downtime, bills from hosting or domain companies, or how you use your servers.",
        "Orders are between you and the company you buy from, on their terms. ZalvoTix takes no cut.",
        "Keep backups and your recovery kit somewhere safe.",
    )
}
