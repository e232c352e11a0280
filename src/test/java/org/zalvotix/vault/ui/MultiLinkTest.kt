package org.zalvotix.vault.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.admin.vpn.VaultLinkServer

/** The vault's link to the stock app and its editions, as LibreVaultApp joins them. */
class MultiLinkTest {
    private class Link(val name: String, val list: List<VaultLinkServer>?) : ZalvoTixLink {
        var opened = false
        override fun servers() = list
        override fun openApp(): Boolean { opened = true; return true }
        override fun register(serverId: String, signup: String): String? = name
    }

    // "Open ZalvoTix" reaches the stock app rather than the interface's default.
    @Test fun openAppGoesToTheStockApp() {
        val stock = Link("stock", emptyList())
        assertTrue(MultiZalvoTixLink(stock) { emptyList() }.openApp())
        assertTrue(stock.opened)
    }

    // A server an edition listed is asked of that edition; any other id goes to the stock app.
    @Test fun callsGoToTheLinkThatListedTheServer() {
        val edition = Link("edition", listOf(VaultLinkServer("s2", "Two")))
        val multi = MultiZalvoTixLink(Link("stock", listOf(VaultLinkServer("s1", "One")))) { listOf(edition) }
        assertEquals(listOf("s1", "s2"), multi.servers()!!.map { it.id })
        assertEquals("edition", multi.register("s2", ""))
        assertEquals("stock", multi.register("s9", ""))
    }
}
