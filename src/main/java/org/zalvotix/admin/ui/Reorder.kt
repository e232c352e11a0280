package org.zalvotix.admin.ui

/**
 * How a list reorders: [onMove] nudges a row one slot, while [onStart], [onDrag] and [onEnd]
 * report a drag as it begins, moves and ends.
 */
class Reorder(
    val canUp: Boolean,
    val canDown: Boolean,
    val onMove: (Int) -> Unit,

    val onStart: () -> Unit = {},
    val onDrag: (Float) -> Unit = {},
    val onEnd: () -> Unit = {},
)
