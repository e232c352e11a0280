package org.zalvotix.vault

import java.util.concurrent.atomic.AtomicBoolean
import org.junit.rules.ExternalResource
import org.zalvotix.Fresh
import org.zalvotix.vault.ui.ServerView
import org.zalvotix.vault.ui.VaultModel
import stubs.vaultserver.VaultServer
import org.zalvotix.until

/** The vault server's stand-in, started in-process on a free port for each test. */
class VaultServerRule : ExternalResource() {
    lateinit var server: VaultServer
        private set

    override fun before() { server = VaultServer(0) }
    override fun after() = server.close()

    /** A fresh vault (as LibreVaultApp.model builds it) whose Keyring is set up and which has joined
     *  the stand-in at the address typed on the "Server details" card. */
    fun joined(): Pair<VaultModel, ServerView> {
        val m = Fresh.vault()
        m.setUpKey(KEYRING)
        until { m.keyring != null }
        m.formName = "Home"
        m.formAddress = server.address
        m.connect()
        until { m.servers.isNotEmpty() }
        idle(m)
        return m to m.servers.single()
    }

    companion object {
        const val KEYRING = "Keyring password 4 tests"

        /** Waits until the model's worker has done everything queued so far. */
        fun idle(m: VaultModel) {
            val done = AtomicBoolean()
            m.io { done.set(true) }
            until { done.get() }
        }
    }
}
