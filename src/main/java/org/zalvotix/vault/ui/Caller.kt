/*
 * Immutable holder of a caller's pid, exe, name and two flags; genuine defaults to false.
 */
package org.zalvotix.vault.ui

class Caller(
    val auto: Boolean,
    val pid: Int,
    val exe: String,
    val genuine: Boolean = false,
    val name: String = "ZalvoTix",
)
