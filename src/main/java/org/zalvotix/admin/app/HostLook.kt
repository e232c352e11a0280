package org.zalvotix.admin.app

/** What colour the mark asks for. */
enum class HostLook { GOOD, PROBLEM, UNKNOWN }
