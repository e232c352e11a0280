package org.zalvotix.admin.health

/** One thing the reader read out of a log, in plain words. */
class LogFinding(val text: String, val bad: Boolean = true)
