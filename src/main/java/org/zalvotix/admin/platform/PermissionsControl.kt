package org.zalvotix.admin.platform

interface PermissionsControl {
    val available: Boolean

    fun list(): List<Permission>

    // A platform that can only open the settings returns null.
    fun handsOn(id: String): List<String>? = null

    fun open(id: String)

    // Ask directly. On platforms that cannot ask, the fallback is open() and
    // the answer is "not yet".
    fun request(id: String, then: (granted: Boolean) -> Unit) {
        open(id)
        // Reports false even if the user turns it on in the opened settings.
        then(false)
    }
}
