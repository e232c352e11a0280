package org.zalvotix.vault.core

/** How a check turned out, fetched_at included so callers can show time. */
class CopyLine(val health: CopyHealth, val tone: CopyTone, val fetchedAt: Long = 0)
