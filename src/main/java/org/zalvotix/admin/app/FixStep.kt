package org.zalvotix.admin.app

/** One step of a fix and its state. */
class FixStep(val title: String, val state: LineState)
