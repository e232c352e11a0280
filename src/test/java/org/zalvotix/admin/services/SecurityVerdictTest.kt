package org.zalvotix.admin.services

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.admin.health.SecurityDoc
import org.zalvotix.admin.health.SecurityView
import org.zalvotix.admin.health.Tint

class SecurityVerdictTest {
    private fun doc(cs: String, failed: String, keys: String = """{"total":3,"added":[],"removed":[]}""") = SecurityDoc.parse(
        """note before the json {"schema":"zalvotix.security-events/2","generated":"2026-01-01T00:00:00Z",
        "crowdsec":$cs,"ssh_failed_logins":$failed,"ssh_keys":$keys,
        "listening_ports":{"total":4,"new":[{"port":8080,"addresses":["0.0.0.0"]},{"proto":"udp","port":8080}],"gone":[]}}""",
        takenAt = 1L)!!

    @Test fun tilesReadTheServersSecurityEvents() {
        val d = doc("""{"installed":true,"running":false}""",
            """{"available":true,"count":250,"by_ip":[{"ip":"198.51.100.1","count":200},{"ip":"198.51.100.2","count":50}]}""",
            """{"total":4,"added":[{"fingerprint":"SHA256:abc","type":"ed25519","comment":"laptop"}],"removed":[]}""")
        val t = SecurityView.tiles(d).associateBy { it.id }
        assertEquals(Tint.LOOK, t.getValue("crowdsec").tint)
        assertEquals("Stopped", t.getValue("crowdsec").value)
        assertEquals(Tint.NOTE, t.getValue("failed").tint)
        assertEquals("From 2 addresses", t.getValue("failed").sub)
        assertEquals(Tint.LOOK, t.getValue("keys").tint)
        assertEquals("laptop", t.getValue("keys").sub)
        assertEquals("8080/tcp, 8080/udp", t.getValue("ports").sub)
        // One port number on two protocols is one new port in words.
        assertEquals("New key: laptop · New port 8080", SecurityView.changeWords(d))
        assertTrue(SecurityView.needsLook(d))
    }

    @Test fun quietServerAndUnreadableLogs() {
        val d = doc("""{"installed":false}""", """{"available":false,"reason":"No log found"}""")
        val t = SecurityView.tiles(d).associateBy { it.id }
        assertEquals("Off", t.getValue("crowdsec").value)
        assertEquals("The login log can't be read", t.getValue("failed").sub)
        // Nothing accepted yet and nothing added: keys are watched from now on.
        assertEquals("Looking from now on", t.getValue("keys").sub)
        assertNull(SecurityDoc.parse("""{"schema":"other/1"}""", 1L))
    }
}
