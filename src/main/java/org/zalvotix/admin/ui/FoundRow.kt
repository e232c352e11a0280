/*
 * Read-only row record whose id may be null, alongside a name, a line string and a byHand flag.
 */
package org.zalvotix.admin.ui

class FoundRow(
    val id: String?,
    val name: String,
    val line: String,
    val byHand: Boolean,
)
