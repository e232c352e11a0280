package org.zalvotix.admin.app

/** Where a pairing attempt on this screen stands. */
internal enum class PairPhase { IDLE, WORKING, DONE, FAILED }
