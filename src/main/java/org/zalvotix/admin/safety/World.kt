package org.zalvotix.admin.safety

/**
 * The complete picture the risk rules are allowed to see, and nothing more.
 *
 * Rules written against [World] can only say what is actually there to be said.
 */
class World(
    val servers: List<ServerFact>,
    val domains: List<DomainFact>,
    /** The storage companies the user has connected. */
    val storage: List<String> = emptyList(),
    /**
     * The view covers only part of the setup. Findings about the whole setup, such as
     * "you have a single server", are skipped.
     */
    val scoped: Boolean = false,
)
