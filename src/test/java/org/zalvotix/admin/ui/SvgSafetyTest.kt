/*
 * Feeds SVG text as bytes to SvgSafety.check: a drawing whose url(#…) and href point only inside
 * the file gets a non-null result, while scripts, on-event attributes, outside addresses (also
 * inside style), a DOCTYPE with an entity, or non-SVG text get null.
 */
package org.zalvotix.admin.ui

import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class SvgSafetyTest {
    private fun check(svg: String) = SvgSafety.check(svg.encodeToByteArray())

    @Test fun plainDrawingWithInFileReferencesPasses() {
        assertNotNull(check("""<svg xmlns="http://www.w3.org/2000/svg"><defs><linearGradient id="g"/></defs><rect fill="url(#g)" width="4" height="4"/><use href="#g"/></svg>"""))
    }

    @Test fun scriptsHandlersAndOutsideLinksAreRefused() {
        assertNull(check("""<svg><script>alert(1)</script></svg>"""))
        assertNull(check("""<svg><rect onload="x()"/></svg>"""))
        assertNull(check("""<svg><image href="https://tracker.example/p.png"/></svg>"""))
        assertNull(check("""<svg><rect style="fill:url(http://x.example/a)"/></svg>"""))
        // Refused because of the DOCTYPE's entity declaration alone, since the svg element after
        // it is empty.
        assertNull(check("""<!DOCTYPE svg [<!ENTITY a "b">]><svg/>"""))
        assertNull(check("not an svg"))
    }
}
