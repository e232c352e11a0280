package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The Yes/No questions in the rescue box.
 */
class RChoices(
    sshKey: Boolean = true,
    unlockKey: Boolean = true,
    newRootPassword: Boolean = true,
    resetWebui: Boolean = false,
) {
    // The sign-in key.
    var sshKey by mutableStateOf(sshKey)
    // The key that unlocks the server.
    var unlockKey by mutableStateOf(unlockKey)
    // A new root password.
    var newRootPassword by mutableStateOf(newRootPassword)
    // A new WebUI sign-in.
    var resetWebui by mutableStateOf(resetWebui)
    // Whether any of the access choices is picked; the WebUI reset does not count.
    val any: Boolean get() = sshKey || unlockKey || newRootPassword
}
