/*
 * Keeps secrets in a plain map behind synchronized methods, so concurrent callers see each put or
 * delete whole.
 */
package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.SecretStore

/**
 * An in-memory [SecretStore]. Nothing here survives a restart.
 */
class DemoSecrets : SecretStore {
    override val description: String = "In memory (demo)"
    /**
     * Putting an existing key overwrites its value, and deleting a missing key does nothing.
     */
    private val map = HashMap<String, String>()

    @Synchronized override fun get(key: String): String? = map[key]
    @Synchronized override fun put(key: String, value: String) { map[key] = value }
    @Synchronized override fun delete(key: String) { map.remove(key) }
}
