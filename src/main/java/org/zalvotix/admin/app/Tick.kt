package org.zalvotix.admin.app

/** One line of the wizard's live tick-list. */
class Tick(val text: String, val state: Int)
