package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.vault.core.KeptAnswer

/**
 * What the ZalvoTix app's service said back, as the keyring screen reads it: whether that
 * asking was understood at all, and what was kept.
 */
object KeptReplies {
    fun of(r: VaultLinkReply): KeptAnswer {
        // A failed reply passes its own error through, with a fallback when it gives none.
        if (!r.ok) return KeptAnswer(false, r.error ?: "The ZalvoTix app couldn't do that.")
        // An ok reply with no keyring part is reported as unsaved.
        val k = r.keyring
            ?: return KeptAnswer(false, "The ZalvoTix app is too old to do that.")
        // A conflict counts as saved too.
        return KeptAnswer(true, error = null,
            kept = k.kept || k.conflict,
            text = k.text, hash = k.hash, at = k.at, conflict = k.conflict)
    }
}
