package org.zalvotix.vault.core

/**
 * How a saved server is unlocked at open time: its own password comes from the Keyring when
 * one is saved there, and is typed otherwise.
 */
class ServerAccess(private val vault: ServerVault, private val keyring: Keyring?) {

    var attempts = 0
        private set

    /**
     * Consulted when the saved password is refused: returns true while the phone is still
     * waiting for its account, and the outcome is then "waiting" instead of "needs password".
     */
    var awaitAccount: () -> Boolean = { false }

    fun openFromConnector(): Access {
        val server = keyring?.server(vault.config.id)
        val saved = server?.password
        if (saved != null) {
            val result = result(vault.open(saved), typed = null)
            if (result is Access.NeedsPassword && result.onCopy == null && awaitAccount()) {
                attempts = 0
                KeyLog.info("vault ${vault.config.id}: waiting for its account")
                return Access.WaitingForAccount
            }
            if (result is Access.NeedsPassword) {
                attempts = 0
                KeyLog.info("vault ${vault.config.id}: needs its password, the saved password was refused")
                return needsPassword(onCopy = result.onCopy)
            }
            return result
        }
        KeyLog.info("vault ${vault.config.id}: needs its password, ${if (server == null) "no Keyring entry" else "the entry has no saved password"}")
        return needsPassword()
    }

    /** The password the user typed. On success, if it isn't what was stored, the Keyring
     *  corrects itself. */
    fun type(password: String, twoStepCode: String? = null): Access =
        result(vault.open(password, twoStepCode), typed = password)

    /** The TOTP code, with the password saved in the Keyring. */
    fun withCode(code: String): Access {
        val pw = keyring?.server(vault.config.id)?.password
        return if (pw != null) result(vault.open(pw, code), typed = null) else needsPassword()
    }

    /** Try the last endpoint again; only while no wrong password has been counted. */
    fun retry(): Access? {
        if (attempts > 0) return null
        return when (val hit = vault.retry()) {
            null -> null
            is Open.Online -> Access.Opened(false, hit.report)
            else -> result(hit, typed = null)
        }
    }

    /**
     * Carries the count of wrong tries; from the third on it also names the sheet where the
     * password can be found.
     */
    private fun needsPassword(onCopy: String? = null): Access.NeedsPassword =
        Access.NeedsPassword(attempts = attempts, help = if (attempts >= 3) "Find it on your Server passwords sheet" else null, onCopy = onCopy)

    private fun result(outcome: Open, typed: String?): Access = when (outcome) {
        is Open.Online -> {
            attempts = 0
            if (typed != null && keyring != null) {
                // Compare against what the Keyring held before saving the typed password.
                val held = keyring.server(vault.config.id)?.password
                val row = keyring.server(vault.config.id)
                if (row == null) {
                    keyring.put(ConnServer(
                        id = vault.config.id,
                        name = vault.config.name,
                        addresses = listOf(vault.config.address),
                        email = vault.config.email,
                        password = typed,
                    ))
                } else {
                    // Replace the password, keep everything else as it was written down.
                    keyring.setPassword(vault.config.id, typed)
                }
                if (held != typed) Access.Fixed("Fixed: the LibreVault Keyring now has the new password") else Access.Opened(false, outcome.report)
            } else {
                Access.Opened(false, outcome.report)
            }
        }
        is Open.Offline -> Access.Opened(true, null, outcome.viaCopy, outcome.copyAt)
        is Open.NeedsCode -> Access.NeedsCode(wrong = false, totp = outcome.totp)
        is Open.WrongCode -> Access.NeedsCode(wrong = true)
        is Open.Unreachable -> Access.Unreachable(hasCopy = false)
        is Open.WrongPassword -> { attempts += 1; needsPassword() }
        is Open.WrongOnCopy -> { attempts += 1; needsPassword(onCopy = outcome.name) }
        is Open.Refused -> Access.Problem(outcome.message)
        is Open.NotInvited -> Access.NotInvited
    }

    companion object {
        /** A new Keyring over the same store, under a new main password. */
        fun rebuild(store: ConnectorStore, newMain: String, iterations: Int = 600000): Keyring {
            return Keyring.create(store, newMain, iterations)
        }

        /** Enrol a server by its saved config. */
        fun addBack(keyring: Keyring, config: ServerConfig, password: String) {
            keyring.put(ConnServer(
                id = config.id, name = config.name, addresses = listOf(config.address),
                email = config.email, password = password,
            ))
        }
    }
}
