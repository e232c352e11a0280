package org.zalvotix.admin.vpn

/** One row of the carries screen. */
class CarryRow(
    val id: String,
    val title: String,
    val line: String,
    /** How the row is coloured. */
    val tone: CarryTone,
)
