package org.zalvotix.admin.domains

/** One intended or applied change to a name's records of one type. */
data class Change(
    val before: RRset?,
    val after: RRset?,
    /** Whether the change touches foreign records. */
    val touchesForeign: Boolean = false,
) {
    /**
     * With both null this reads as ADD, since before is checked first.
     */
    val kind: ChangeKind get() = when {
        before == null -> ChangeKind.ADD
        after == null -> ChangeKind.REMOVE
        else -> ChangeKind.CHANGE
    }
    /**
     * Needs after or before non-null, or !! throws.
     */
    val name: String get() = (after ?: before)!!.name
    val type: String get() = (after ?: before)!!.type
    val key: String get() = "$name|$type"
}
