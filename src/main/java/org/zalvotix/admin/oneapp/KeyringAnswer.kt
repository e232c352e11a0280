package org.zalvotix.admin.oneapp

/** A keyring answer: whether it was kept, its text and hash, when, and whether it conflicted. */
class KeyringAnswer(val kept: Boolean = false, val text: String? = null, val hash: String? = null, val at: String? = null, val conflict: Boolean = false)
