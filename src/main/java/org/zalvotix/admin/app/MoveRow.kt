package org.zalvotix.admin.app

/** One row of a move report: the item, a plain-English verdict, and what it means to a person. */
internal class MoveRow(val item: String, val title: String, val detail: String, val tone: MoveTone, val skipped: Boolean = false)
