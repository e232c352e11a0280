package org.zalvotix.vault.ui

/** A gate awaiting a decision, as the list shows it: its kind, who asked, and for what task. */
class GateItem(val kind: String, val subject: String, val task: String) {
    /** The same gate, whoever asks again — its kind and who asked, not where it's going. */
    fun same(kind: String, subject: String) = this.kind == kind && this.subject == subject
}
