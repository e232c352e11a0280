package org.zalvotix.admin.provider

/**
 * The product line a server belongs to.
 */
enum class ServerKind {

    /** A virtual machine. */
    VPS,

    /** A whole dedicated machine. */
    DEDICATED,
}
