package org.zalvotix.admin.vpn

/**
 * What a row of the carries screen means, as a colour and not a word.
 */
enum class CarryTone { GOOD, AMBER, OFF, PLAIN }
