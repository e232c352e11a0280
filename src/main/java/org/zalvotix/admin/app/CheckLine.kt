package org.zalvotix.admin.app

// One line of the box check: a state, a title and a short gloss.
class CheckLine(val id: String, val state: LineState, val title: String, val sub: String,
                // The fix offered for this line, or null when there is none.
                val fix: FixKind? = null)
