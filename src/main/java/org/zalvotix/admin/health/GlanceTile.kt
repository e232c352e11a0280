/*
 * Holds one tile's id, three text values and a Tint, with no behaviour.
 */
package org.zalvotix.admin.health

class GlanceTile(
    val id: String,
    val value: String,
    val label: String,
    val sub: String,
    val tint: Tint,
)
