package org.zalvotix.admin.app

/** A Hetzner Storage Box: its id and the name shown for it. */
class HzBox(val id: String, val name: String)
