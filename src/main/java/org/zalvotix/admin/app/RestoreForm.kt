package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * The place a backup is being typed in, passwords included, kept in one type so it can be cleared
 * in one place.
 */
class RestoreForm {
    var host by mutableStateOf("")
    var port by mutableStateOf("22")
    var user by mutableStateOf("")
    var path by mutableStateOf("/")
    var loginPassword by mutableStateOf("")
    var backupPassword by mutableStateOf("")

    /**
     * Resets to the same values the fields start with, port "22" and path "/", so a cleared form
     * reads like a new one.
     */
    fun clear() {
        host = ""; port = "22"; user = ""; path = "/"; loginPassword = ""; backupPassword = ""
    }
}
