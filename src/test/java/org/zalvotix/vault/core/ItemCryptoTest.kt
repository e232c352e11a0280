package org.zalvotix.vault.core

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ItemCryptoTest {
    private val key = BwCrypto.newUserKey()
    private val item = VaultItem("", Kind.LOGIN, "Mail", secret = "hunter2", username = "me",
        uri = "https://mail.example", moreUris = listOf("https://webmail.example"),
        fields = listOf(CustomField("pin", "1234", 1)), favorite = true)

    @Test fun anItemComesBackFromItsEncryptedCipher() {
        val wire = CipherJson.toJson(item, key)
        assertFalse(wire.toString().contains("hunter2"))
        val back = CipherJson.fromJson(JsonObject(wire + ("id" to JsonPrimitive("c1"))), key)!!
        assertTrue(back.sameContent(item))
    }

    @Test fun aServerItemWithOnlyNotesKeepsThemAsNotes() {
        val disk = VaultItem("", Kind.DISK, "Disk", notes = "box 1")
        val back = CipherJson.fromJson(JsonObject(CipherJson.toJson(disk, key) + ("id" to JsonPrimitive("c2"))), key)!!
        assertEquals("" to "box 1", back.secret to back.notes)
    }

    @Test(expected = BadKeyException::class)
    fun anotherKeyIsRefused() {
        val wire = CipherJson.toJson(item, key)
        CipherJson.fromJson(JsonObject(wire + ("id" to JsonPrimitive("c1"))), BwCrypto.newUserKey())
    }
}
