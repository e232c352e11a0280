package org.zalvotix.admin.app

/** One labelled value in a detail card, with an optional note. */
class DetailRow(
    val key: String,
    val label: String,
    val value: String,
    val note: String? = null,
    val youAreOn: Boolean = false,
) {
    /** The label, followed by the note when there is one. */
    val title: String get() = if (note == null) label else "$label \u00b7 $note"
}
