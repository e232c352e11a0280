package org.zalvotix.admin.app

/** Where the disk screen is in loading this box's live state; a fetch failure is its own phase. */
enum class DiskPhase { LOADING, READY, OLD, FAILED }
