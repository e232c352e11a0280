package org.zalvotix.admin.app

/**
 * The short look at the server that goes into the action sheet: can the
 * server be reached, does the key work, is ZalvoTix on it. Any probe
 * that did not run comes back as null.
 */
class QuickCheck(
    val reachable: Boolean?,
    val keyWorks: Boolean?,
    val zalvoTix: Boolean?,
    val note: String = "",
)
