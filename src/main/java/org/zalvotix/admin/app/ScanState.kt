package org.zalvotix.admin.app

/** A scan's current phase together with a status message. */
internal class ScanState(val phase: ScanPhase, val message: String = "")
