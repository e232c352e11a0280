package org.zalvotix.admin.app

/** One step of a test, and whether it passed. */
class HzTestStep(val text: String, val ok: Boolean)
