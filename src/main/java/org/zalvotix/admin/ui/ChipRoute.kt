package org.zalvotix.admin.ui

// A transcript-chip navigation target: which screen to open.
class ChipRoute(val apps: Boolean = false, val more: Boolean = false, val links: Boolean = false, val notes: Boolean = false, val device: Boolean = false)
