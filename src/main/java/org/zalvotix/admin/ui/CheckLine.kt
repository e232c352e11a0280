package org.zalvotix.admin.ui

import org.zalvotix.admin.app.MoveTone

// A verify item: a title over a detail line, with its number and whether it is still running.
internal class MoveCheckLine(val tone: MoveTone, val title: String, val line: String, val n: Int, val working: Boolean = false)
