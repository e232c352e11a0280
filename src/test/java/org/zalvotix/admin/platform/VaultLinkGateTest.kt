package org.zalvotix.admin.platform

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.zalvotix.Fresh
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.CallerFacts
import org.zalvotix.admin.vpn.VaultControl
import org.zalvotix.admin.vpn.VaultLink
import org.zalvotix.admin.vpn.VaultLinkWire
import org.zalvotix.vault.ControlGateTest

// The vault asks the admin app for its servers through org.zalvotix.app.vaultlink.
@RunWith(RobolectricTestRunner::class)
class VaultLinkGateTest {
    // The vault's package signed otherwise, and another app, are refused at the provider; the vault
    // signed with its release certificate passes the same check, and is given the servers. No key
    // on this host signs as that release, so the check is handed the package manager's answer.
    @Test fun theVaultLinkAnswersTheVaultAndRefusesAnotherCaller() {
        val c = Fresh.admin()
        c.upsert(Server("s1", "web", host = "203.0.113.7"))
        val provider = Robolectric.setupContentProvider(VaultLinkProvider::class.java, VaultLink.AUTHORITY)
        fun ask(pkg: String, uid: Int) =
            VaultLinkWire.parseReply(ControlGateTest.call(provider, VaultLink.AUTHORITY, pkg, uid, VaultLink.M_SERVERS, null))!!
        ControlGateTest.install("org.example.other", 10079, "010203")
        assertEquals("refused", ask("org.example.other", 10079).error)
        val own = RuntimeEnvironment.getApplication().applicationInfo.uid
        assertEquals(VaultControl.VAULT_PKG, RuntimeEnvironment.getApplication().packageName)
        assertEquals("refused", ask(VaultControl.VAULT_PKG, own).error)

        val released = object : CallerFacts {
            override fun packagesForUid(uid: Int) = if (uid == own) listOf(VaultControl.VAULT_PKG) else emptyList()
            override fun certsOf(pkg: String) = if (pkg == VaultControl.VAULT_PKG) setOf(VaultControl.VAULT_CERT) else emptySet()
        }
        assertTrue(VaultLink.allowCaller(VaultControl.VAULT_PKG, own, released))
        assertFalse(VaultLink.allowCaller(VaultControl.LP_PKG, own, released))
        assertEquals(listOf("s1"), c.vaultLinkServers().map { it.id })
    }
}
