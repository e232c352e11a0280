package org.zalvotix.vault.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.zalvotix.Fresh
import org.zalvotix.vault.VaultServerRule
import org.zalvotix.vault.VaultServerRule.Companion.KEYRING
import org.zalvotix.vault.VaultServerRule.Companion.idle
import org.zalvotix.until
import java.io.IOException
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.Http
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.MemoryCopyStore
import org.zalvotix.vault.core.Open
import org.zalvotix.vault.core.Reply
import org.zalvotix.vault.core.ServerVault
import org.zalvotix.vault.core.Totp
import org.zalvotix.vault.core.UrlHttp
import org.zalvotix.vault.core.VaultItem
import stubs.launcher.Launcher

// A server joined at the stand-in, and its items and folders, from the vault's start.
@RunWith(RobolectricTestRunner::class)
class ItemJobsTest {
    @get:Rule val rule = VaultServerRule()

    /** Saves a login as the item editor does and waits for the server's answer. */
    private fun add(m: VaultModel, v: ServerView, name: String, site: String, totp: String = "") {
        val form = ItemForm(Kind.LOGIN, null).apply {
            this.name = name; username = "ann"; secret = "pw-$name"; sites[0] = site; this.totp = totp
        }
        m.save(v, form.toItem(null))
        idle(m)
    }

    /** The view's items as a fresh open of the server lists them. */
    private fun fresh(m: VaultModel, v: ServerView): List<org.zalvotix.vault.core.VaultItem> {
        m.refresh(v)
        idle(m)
        return v.items
    }

    @Test fun connectingAServerMakesItsVaultAndKeepsItsPasswordInTheKeyring() {
        val (m, v) = rule.joined()
        assertTrue(v.access is Access.Opened)
        assertEquals(Screen.Home, m.screen)
        val account = rule.server.accounts.values.single()
        val password = m.keyring!!.server(v.conn.id)!!.password!!
        assertFalse(account.hash.contains(password))
    }

    // Another device finds the vault; a wrong vault password is refused with its message, the right one joins.
    @Test fun aSecondDeviceJoinsTheVaultWithItsPasswordOnly() {
        val (first, v) = rule.joined()
        add(first, v, "Mail", "https://mail.example")
        val password = first.keyring!!.server(v.conn.id)!!.password!!
        val m = Fresh.vault()
        m.setUpKey(KEYRING)
        until { m.keyring != null }
        m.formAddress = rule.server.address
        m.connect()
        until { m.start == Start.Found }
        m.serverPassword("not the password", false)
        until { m.lockedError != null }
        assertEquals("That isn't the vault password.", m.lockedError)
        m.serverPassword(password, false)
        // The server's card comes first, its items with the sync after.
        until { m.servers.singleOrNull()?.items?.isNotEmpty() == true }
        assertEquals(listOf("Mail"), m.servers.single().items.map { it.name })
    }

    @Test fun addAndEditALogin() {
        val (m, v) = rule.joined()
        add(m, v, "Shop", "androidapp://com.example.shop")
        val stored = rule.server.accounts.values.single().ciphers.values.single().toString()
        assertFalse(stored.contains("Shop") || stored.contains("pw-Shop"))
        val item = v.items.single()
        m.save(v, ItemForm(Kind.LOGIN, item).apply { secret = "changed" }.toItem(item))
        idle(m)
        assertEquals(listOf("changed"), fresh(m, v).map { it.secret })
    }

    // The item screen shows the code of its 2-step key; the RFC 6238 vector's secret gives 287082 at T=59.
    @Test fun viewAnItemsCodeAndSearchTheItems() {
        val (m, v) = rule.joined()
        add(m, v, "Bank", "https://bank.example", "otpauth://totp/Bank?secret=GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ")
        add(m, v, "Shop", "https://shop.example")
        val items = fresh(m, v)
        val bank = items.first { it.name == "Bank" }
        assertEquals("287082", Totp.parse(bank.totp)!!.code(59))
        assertEquals(listOf("Shop"), items.filter { itemMatches(v, it, "shop") }.map { it.name })
    }

    @Test fun deleteAnItem() {
        val (m, v) = rule.joined()
        add(m, v, "Shop", "https://shop.example")
        m.delete(v, v.items.single().id)
        idle(m)
        assertTrue(rule.server.accounts.values.single().ciphers.isEmpty())
        assertTrue(fresh(m, v).isEmpty())
    }

    // 126: a selection made on a server's screen ends when its back arrow leaves the screen.
    @Test @Config(qualifiers = "w411dp-h891dp") fun leavingTheServerScreenEndsItsSelection() {
        val (m, v) = rule.joined()
        add(m, v, "Shop", "https://shop.example")
        Launcher.start("vault")
        m.go(Screen.Server(v.conn.id))
        Launcher.settle(500)
        m.startSelect(v, v.items.single().id)
        m.go(Screen.Home)
        Launcher.settle(500)
        assertFalse(v.selecting || v.selected.isNotEmpty())
    }

    @Test fun createRenameAndDeleteAFolder() {
        val (m, v) = rule.joined()
        var id = ""
        m.createFolder(v, "Work") { id = it }
        idle(m)
        m.renameFolder(v, id, "Jobs")
        idle(m)
        assertEquals(mapOf(id to "Jobs"), v.vault.folders())
        m.deleteFolder(v, id)
        idle(m)
        assertTrue(v.vault.folders().isEmpty())
        assertTrue(rule.server.accounts.values.single().folders.isEmpty())
    }

    // Someone else changed the item meanwhile: the server's version stays and the page says so.
    @Test fun anEditOfAnItemChangedElsewhereKeepsTheServersVersion() {
        val (m, v) = rule.joined()
        add(m, v, "Shop", "https://shop.example")
        val item = v.items.single()
        val ciphers = rule.server.accounts.values.single().ciphers
        ciphers[item.id] = kotlinx.serialization.json.JsonObject(ciphers[item.id]!! +
            ("revisionDate" to kotlinx.serialization.json.JsonPrimitive("2030-01-01T00:00:00Z")))
        m.save(v, item.copy(secret = "mine"))
        idle(m)
        assertEquals("The server had a newer version of Shop, so that one was kept.", v.note)
        assertEquals(listOf("pw-Shop"), v.items.map { it.secret })
    }

    // Changes saved while the server was away are sent once, even when it drops again partway through them.
    @Test fun changesSentBeforeTheConnectionDropsAreNotSentAgain() {
        val (m, v) = rule.joined()
        add(m, v, "Shop", "https://shop.example")
        val password = m.keyring!!.server(v.conn.id)!!.password!!
        var down = false
        var createsLeft = 0
        val net = UrlHttp()
        // The server stops answering on the create after createsLeft more have gone through.
        val http = object : Http {
            override fun request(method: String, url: String, body: String?, headers: Map<String, String>, form: Boolean): Reply {
                if (!down && method == "POST" && url.endsWith("/api/ciphers") && createsLeft-- == 0) down = true
                if (down) throw IOException("no connection")
                return net.request(method, url, body, headers, form)
            }
        }
        val vault = ServerVault(v.vault.config, http, MemoryCopyStore())
        assertTrue(vault.open(password) is Open.Online)
        down = true
        vault.save(vault.items().single().copy(secret = "changed"))
        vault.save(VaultItem("", Kind.LOGIN, "Mail", secret = "pw-Mail"))
        vault.save(VaultItem("", Kind.LOGIN, "Bank", secret = "pw-Bank"))
        assertEquals(3, vault.waiting)
        down = false; createsLeft = 1
        assertTrue(vault.open(password) is Open.Offline)
        down = false; createsLeft = Int.MAX_VALUE
        val back = vault.open(password) as Open.Online
        assertTrue(back.report.serverWon.isEmpty())
        assertEquals(0, vault.waiting)
        assertEquals(3, rule.server.accounts.values.single().ciphers.size)
        assertEquals(listOf("Bank" to "pw-Bank", "Mail" to "pw-Mail", "Shop" to "changed"),
            vault.items().map { it.name to it.secret }.sortedBy { it.first })
    }

    // Forgetting this device's copy locks the vault: trying the server again doesn't open it without the password.
    @Test fun forgettingTheDeviceCopyLocksTheVaultUntilItsPasswordIsGiven() {
        val (_, v) = rule.joined()
        assertTrue(v.vault.isOpen)
        v.vault.forgetCopy()
        assertNull(v.vault.retry())
        assertFalse(v.vault.isOpen)
    }
}
