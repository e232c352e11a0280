package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Turns "the field changed" into "the code is stored", at most once per
// distinct (key, secret, epoch), and only with codes that pass OvhCodes.bothOk.
// The stored values are the OvhCodes.clean forms. An epoch lets a caller
// offer the same pair again.
//
// The save is a lambda, so this works without a screen or a vault behind it.
class CodeAutoSave(private val save: (key: String, secret: String) -> Boolean) {
    /**
     * Last triple offered to save, kept even after a failed save.
     */
    private var tried: Triple<String, String, Int>? = null
    var saved by mutableStateOf(false)

    // Offer the current pair with its epoch. Returns true only on the attempt
    // that stored.
    fun offer(key: String, secret: String, epoch: Int = 0): Boolean {
        // Once stored, every offer returns false until reset.
        if (saved || !OvhCodes.bothOk(key, secret)) return false
        val attempt = Triple(OvhCodes.clean(key), OvhCodes.clean(secret), epoch)
        if (attempt == tried) return false
        // Set before the save, so a failed pair is not retried until it or the epoch changes.
        tried = attempt
        if (!save(attempt.first, attempt.second)) return false
        saved = true
        return true
    }

    // Forget the stored state and the last attempt.
    fun reset() { saved = false; tried = null }
}
