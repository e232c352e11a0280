package org.zalvotix.vault.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class BitwardenExportTest {
    // What is exported imports back as the same items, in the same folders.
    @Test fun exportThenImportGivesTheSameItems() {
        val items = listOf(
            VaultItem("", Kind.LOGIN, "Mail", secret = "pw", username = "ann", uri = "https://a.example",
                totp = "otpauth://totp/x?secret=ABC", moreUris = listOf("https://b.example"),
                fields = listOf(CustomField("pin", "12", 1)), favorite = true, folderId = "f1"),
            VaultItem("", Kind.CARD, "Visa", data = mapOf("number" to "4111", "expYear" to "2030")),
            VaultItem("", Kind.IDENTITY, "Me", notes = "n", data = mapOf("firstName" to "Ann")),
            VaultItem("", Kind.SSH_KEY, "Key", secret = "PRIV", data = mapOf("publicKey" to "ssh-ed25519 AAA", "keyFingerprint" to "SHA256:x")),
            VaultItem("", Kind.NOTE, "Memo", notes = "text", folderId = "gone"),
        )
        val back = BitwardenImport.parse(BitwardenExport.json(items, mapOf("f1" to "Work", "f2" to "Unused")))!!
        assertEquals(items.size, back.items.size)
        items.zip(back.items).forEach { (a, b) -> assertTrue(b.toString(), a.copy(folderId = "").sameContent(b)) }
        assertEquals(listOf("Work", "", "", "", ""), back.folders)
    }

    // A server item has no Bitwarden home of its own: its secret goes before its notes in a secure note.
    @Test fun serverItemsCarryTheirSecretInTheNotes() {
        val disk = VaultItem("", Kind.DISK, "Disk", secret = "s3cret", notes = "box 1")
        val back = BitwardenImport.parse(BitwardenExport.json(listOf(disk)))!!.items.single()
        assertEquals(Kind.NOTE, back.kind)
        assertEquals("s3cret\n\nbox 1", back.notes)
    }
}
