/*
 * Lists the sub-pages of one server, each pairing a short heading (`title`) with a one-line
 * description (`sub`); `entries` and `values()` return them in the order written here, with
 * OVERVIEW first.
 */
package org.zalvotix.admin.app

/** The named sub-pages inside one server. */
enum class ServerSection(val title: String, val sub: String) {
    OVERVIEW ("Overview",      "State, health and the ways in"),
    HEALTH   ("Health",        "Apps, services, disk and backups"),
    PEOPLE   ("People",        "Who uses this server, and their devices"),
    SETUP    ("Setup",         "What is left to set up on this server"),
    ADD      ("Add to server", "What this server can take on"),
    DOMAINS  ("Web addresses", "The names that point at this server"),
    KEYS     ("SSH keys",      "Which keys can log in"),
    COSTS    ("Costs",         "Rent, domains and backup space"),
    HOSTING  ("Hosting company", "Who hosts this server, its panel and console"),
    LOGINS   ("Safer logins",    "Every way in, and the spare ones"),
    /**
     * Unlike the others, this description is worded as a question rather than a statement.
     */
    SAFETY   ("Safety check", "Does this server depend on one company?"),
    BACKUPS  ("Backups",         "Where this server's backups go"),
    DASHBOARDS("Dashboards",     "The dashboards on this server"),
}
