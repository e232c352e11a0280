/*
 * Checks how AlphaVpsParse.orderForm reads an order page, and where Html.tags places a tag and
 * which attributes it reads.
 */
package org.zalvotix.admin.services

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.admin.alphavps.AlphaVpsParse
import org.zalvotix.admin.alphavps.Html

class AlphaVpsFormTest {
    /**
     * The page hides an input inside a script string, uses an entity in a label, and has a billing
     * option with an empty value.
     */
    private val page = """<html><body><script>var x = "<input name='hostname'>";</script>
        <form><label><input type="radio" name="configoption[1]" value="11"> Debian 12</label>
        <label><input type="radio" name="configoption[1]" value="12"> Ubuntu 24.04 &amp; more</label>
        <label><input type="radio" name="configoption[2]" value="21"> Sofia, BG</label>
        <select name="billingcycle"><option value="monthly">Monthly</option><option value="">Pick</option>
        <option value="annually">Annually</option></select></form></body></html>"""

    @Test fun orderFormReadsSystemsCyclesAndNoHostnameBox() {
        val form = AlphaVpsParse.orderForm(page)
        // Radios of the configoption[1] group become the systems, with entities decoded; the other
        // radio group is not among them.
        assertEquals(listOf("Debian 12", "Ubuntu 24.04 & more"), form.oses.map { it.label })
        assertEquals("11", form.debian!!.value)
        // The option with an empty value is dropped from the cycles.
        assertEquals(listOf("monthly", "annually"), form.cycles)
        // The hostname box inside the script does not count.
        assertTrue(!form.hostname)
    }

    @Test fun tagsStandWhereThePageHasThem() {
        val h = """<p>a</p><input name="x" value="1"><span class="k">v</span>"""
        val input = Html.tags(h, "input").single()
        // start and end span the whole opening tag.
        assertEquals("<input name=\"x\" value=\"1\">", h.substring(input.start, input.end))
        assertEquals("1", input.attrs["value"])
        val span = Html.tags(h, "span", "").single()
        // For the span, end falls right after the opening tag, where its content starts.
        assertEquals("v", h.substring(span.end, h.indexOf("</span>")))
    }
}
