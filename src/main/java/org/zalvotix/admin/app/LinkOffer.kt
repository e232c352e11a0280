package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** A link between two servers offered to the user. */
class LinkOffer(
    val kind: AddKind,
    val source: Server,
    val target: Server,
) {
    /** Identifies this offer by kind, source and target. */
    val key: String get() = "${kind.id}:${source.id}:${target.id}"

    /**
     * Every kind other than MAIL is worded as a backup, here and in yes.
     */
    val title: String get() = if (kind == AddKind.MAIL)
        "Send ${source.name}'s mail through ${target.name}?"
    else "Back up ${source.name} on ${target.name}?"

    val yes: String get() = if (kind == AddKind.MAIL)
        "Send its mail through it"
    else "Back it up here"
}
