package org.zalvotix.admin.app

/** The phase of a scan. */
internal enum class ScanPhase { RUNNING, OK, FAILED, UNSUPPORTED }
