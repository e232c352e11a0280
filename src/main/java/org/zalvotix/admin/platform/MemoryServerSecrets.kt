/*
 * Keeps device secrets in memory only. Keyed secrets are read, written and removed only while
 * status is AVAILABLE; otherwise reads give null and removals do nothing. Web logins and their
 * TOTPs go into separate public maps, and firstKeyring records each call's arguments and replies
 * with the settable firstAnswer.
 */
package org.zalvotix.admin.platform

/**
 * An in-process map of `"KIND:id"` to secret, with a settable [status].
 * `save` refuses (returns false) unless AVAILABLE.
 */
class MemoryServerSecrets(override var status: SecretsStatus = SecretsStatus.AVAILABLE) :
    ServerSecrets {
    private val map = HashMap<String, String>()
    /**
     * Each entry holds name, site, username and password in that order, keyed by item id, and
     * insertion order is kept.
     */
    val webLogins = LinkedHashMap<String, List<String>>()
    val webTotps = LinkedHashMap<String, String>()
    val firstKeyrings = ArrayList<Pair<String, String>>()
    var firstAnswer: FirstKeyring = FirstKeyring.DONE

    override fun firstKeyring(password: String, code: String): FirstKeyring {
        firstKeyrings.add(password to code)
        return firstAnswer
    }

    /**
     * Putting the kind's name first keeps the same id under two kinds apart.
     */
    private fun k(kind: SecretKind, id: String) = "${kind.name}:$id"

    override fun get(kind: SecretKind, id: String): String? =
        if (status == SecretsStatus.AVAILABLE) map[k(kind, id)] else null

    override fun save(kind: SecretKind, id: String, value: String): Boolean {
        if (status != SecretsStatus.AVAILABLE) return false
        map[k(kind, id)] = value
        return true
    }

    override fun remove(kind: SecretKind, id: String) {
        if (status == SecretsStatus.AVAILABLE) map.remove(k(kind, id))
    }

    override fun saveWebLogin(
        itemId: String, name: String, site: String, username: String, password: String
    ): Boolean {
        // A password of only whitespace passes, since only emptiness is checked, but an id of only
        // spaces fails.
        if (status != SecretsStatus.AVAILABLE || itemId.isBlank() ||
            password.isEmpty()
        ) {
            return false
        }
        webLogins[itemId] = listOf(name, site, username, password)
        return true
    }

    override fun saveWebLogin(
        itemId: String,
        name: String,
        site: String,
        username: String,
        password: String,
        totp: String
    ): Boolean {
        // Saving the login first means a refused login leaves any stored TOTP untouched.
        if (!saveWebLogin(itemId, name, site, username, password)) return false
        // "clear" drops a stored TOTP instead of saving it
        if (totp == "clear") webTotps.remove(itemId) else webTotps[itemId] = totp
        return true
    }
}
