package org.zalvotix.admin.health

/** The coloured dot for a server in the glance. */
enum class Dot { OK, WARN, DOWN, WAITING, UNKNOWN }
