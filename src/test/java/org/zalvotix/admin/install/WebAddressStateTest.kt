/*
 * Checks which wanted DNS rows WebAddressState counts as bad, and the one-line answer
 * WebAddresses.answer gives for a web address.
 */
package org.zalvotix.admin.install

import org.junit.Assert.assertEquals
import org.junit.Test
import org.zalvotix.admin.app.WantedRow
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.CheckState.DIFFERENT
import org.zalvotix.admin.domains.CheckState.MISSING
import org.zalvotix.admin.domains.CheckState.OK
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode

class WebAddressStateTest {
    /**
     * Every row wants the same single value; owned defaults to true and accepted to false.
     */
    private fun row(name: String, type: String, state: CheckState, owned: Boolean = true, accepted: Boolean = false) =
        WantedRow("example.org", Edit(name, type, EditMode.SET, values = listOf("203.0.113.5")), state, "", owned, accepted)

    private fun address(vararg rows: WantedRow) =
        WebAddressState("example.org", null, null, null, linked = true, records = rows.toList())

    @Test fun aRecordSomeoneElseOwnsIsNeitherWrongNorWork() {
        // Only the missing MX is bad: the A is fine, the CNAME owned by someone else is left out,
        // and the accepted TXT difference is excused.
        val works = address(row("@", "A", OK), row("www", "CNAME", DIFFERENT, owned = false),
            row("@", "MX", MISSING), row("@", "TXT", DIFFERENT, accepted = true))
        assertEquals(1, works.bad)
        // With the A record fine, the one bad row reads as working with something to improve.
        assertEquals("Works · 1 thing to improve", WebAddresses.answer(works))
        // Here the A record itself differs, so the single bad row means the address does not reach
        // the server.
        val wrong = address(row("@", "A", DIFFERENT), row("www", "CNAME", DIFFERENT, owned = false))
        assertEquals(1, wrong.bad)
        assertEquals("Not reaching your server yet", WebAddresses.answer(wrong))
    }

    @Test fun aPointRecordDnsDidNotAnswerForIsNotReadAsWrong() {
        // An A record that got no answer gives an undecided reply, not a wrong one.
        val a = address(row("@", "A", CheckState.UNKNOWN), row("www", "CNAME", OK))
        assertEquals("Couldn't check the records just now", WebAddresses.answer(a))
    }
}
