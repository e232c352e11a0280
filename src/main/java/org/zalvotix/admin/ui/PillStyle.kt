package org.zalvotix.admin.ui

/** A pill's fill style: the accent, neutral, tonal and outlined looks, and the
 *  status roles [DANGER]/[POSITIVE]/[WARN]. */
enum class PillStyle { PRIMARY, FILLED, TONAL, OUTLINED, DANGER, POSITIVE, WARN }
