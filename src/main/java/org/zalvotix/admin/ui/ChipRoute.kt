package org.zalvotix.admin.ui

// A transcript-chip navigation target: which screen to open.
class ChipRoute(val openApps: Boolean = false, val openSystem: Boolean = false, val openLinks: Boolean = false, val openNotes: Boolean = false, val openInvite: Boolean = false)
