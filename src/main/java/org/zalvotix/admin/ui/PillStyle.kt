package org.zalvotix.admin.ui

/** A pill's fill style: the accent, neutral, tonal and outlined looks, and the
 *  status roles [DANGER]/[POSITIVE]/[WARN]. */
internal enum class PillStyle { PRIMARY, FILLED, TONAL, OUTLINED, DANGER, POSITIVE, WARN }
