package org.zalvotix.vault.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class BitwardenImportTest {
    private val export = """{"encrypted":false,
        "folders":[{"id":"f1","name":" Work "},{"id":"f2","name":""}],
        "items":[
          {"type":1,"name":"Mail","folderId":"f1","login":{"username":"ann","password":"pw","totp":"otpauth://totp/x?secret=ABC",
             "uris":[{"uri":"https://a.example"},{"uri":" "},{"uri":"https://b.example"}]},
             "fields":[{"name":"pin","value":"12","type":1},{"name":"","value":"x"}]},
          {"type":99,"name":"Odd","folderId":"f1"},
          {"type":2,"name":"Memo","notes":"n","folderId":"f2"},
          {"type":3,"name":"Visa","card":{"number":"4111","code":""}},
          {"type":4,"name":"Me","identity":{"firstName":"Ann"}},
          {"type":5,"name":"Key","sshKey":{"privateKey":"PRIV","publicKey":"ssh-ed25519 AAA"}}
        ]}"""

    @Test fun eachTypeBecomesItsKindAndUnknownTypesAreNamedAsSkipped() {
        val r = BitwardenImport.parse(export)!!
        assertEquals(listOf(Kind.LOGIN, Kind.NOTE, Kind.CARD, Kind.IDENTITY, Kind.SSH_KEY), r.items.map { it.kind })
        assertEquals(listOf("Odd"), r.skipped)
        assertEquals(mapOf("number" to "4111"), r.items[2].data)
        assertEquals(mapOf("firstName" to "Ann"), r.items[3].data)
    }

    @Test fun loginKeepsItsSitesInOrderWithoutBlanks() {
        val login = BitwardenImport.parse(export)!!.items[0]
        assertEquals(listOf("ann", "pw", "https://a.example"), listOf(login.username, login.secret, login.uri))
        assertEquals(listOf("https://b.example"), login.moreUris)
        assertEquals(listOf(CustomField("pin", "12", 1)), login.fields)
    }

    @Test fun sshPrivateKeyBecomesTheSecretAndIsNotStoredTwice() {
        val key = BitwardenImport.parse(export)!!.items[4]
        assertEquals("PRIV", key.secret)
        assertEquals(mapOf("publicKey" to "ssh-ed25519 AAA"), key.data)
    }

    // A skipped item takes no folder slot, so folders stay aligned with items; a blank-named folder is none.
    @Test fun foldersLineUpWithTheImportedItems() {
        assertEquals(listOf("Work", "", "", "", ""), BitwardenImport.parse(export)!!.folders)
    }

    @Test fun whatIsNotABitwardenExportIsRefused() {
        assertNull(BitwardenImport.parse("{not json"))
        assertNull(BitwardenImport.parse("""{"folders":[]}"""))
        assertNull(BitwardenImport.parse("[]"))
    }

    @Test fun anEncryptedExportOpensOnlyWithItsPassword() {
        val key = BwCrypto.stretch(BwCrypto.pbkdf2("secret".toByteArray(), "salty".toByteArray(), 1000))
        val data = BwCrypto.encrypt("""{"items":[{"type":2,"name":"Memo"}]}""", key)
        val file = """{"encrypted":true,"kdfIterations":1000,"salt":"salty","data":"$data"}"""
        assertEquals("Memo", BitwardenImport.parse(file, "secret")!!.items.single().name)
        assertNull(BitwardenImport.parse(file, "wrong"))
        assertNull(BitwardenImport.parse(file))
    }
}
