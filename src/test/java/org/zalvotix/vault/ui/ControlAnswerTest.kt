package org.zalvotix.vault.ui

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.zalvotix.admin.vpn.VaultRequest
import org.zalvotix.admin.vpn.VaultWire

/**
 * What the control provider answers past its door, through [ModelControl] on a [VaultModel].
 * (The door itself, AllowGate, reads Brand, whose init throws on the host.)
 */
@RunWith(RobolectricTestRunner::class)
class ControlAnswerTest {
    private val dir: File = Files.createTempDirectory("vault").toFile()
    private val platform = object : VaultPlatform {
        override val dataDir: File get() = dir
        override fun saveText(name: String, text: String, then: (Boolean) -> Unit) = then(false)
        override fun openText(then: (String?) -> Unit) = then(null)
        override fun copy(text: String) {}
    }
    private val m = VaultModel(platform, inline = true, iterations = 1000, accountIterations = 1000)
    private val handler = ControlHandler(ModelControl(m))

    // A key asked of a device with no vault is refused as "no-vault", and no secret leaves.
    @Test fun keyWithoutVaultIsRefused() {
        val reply = VaultWire.parseReply(handler.handle("key", VaultWire.request(VaultRequest(serverId = "s1"))))!!
        assertFalse(reply.ok)
        assertEquals("no-vault", reply.error)
        assertEquals(null, reply.secret)
    }

    // An unknown method is refused before anything is looked up.
    @Test fun unknownMethodIsRefused() {
        val reply = VaultWire.parseReply(handler.handle("export-everything", null))!!
        assertEquals("unknown", reply.error)
    }
}
