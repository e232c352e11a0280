package org.zalvotix.admin.app

/** One remembered key and where it's kept. */
class KeyRow(
    val kind: Kind,
    val title: String,
    val line: String,         // what it's registered as
    val renewWanted: Boolean,
    val canRenew: Boolean = true,
) { enum class Kind { SIGNIN, DISK, MISSING } }
