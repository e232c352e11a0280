package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.Installer

/** Detect what is known about domain [d] and keep it, unless another domain was chosen meanwhile. */
internal suspend fun detectDomainFacts(c: Controller, d: String, ins: Installer) {
    val found = c.domains.detect(d)
    // A result for a domain no longer chosen is dropped, and detecting stays set.
    if (ins.choice.domain == d) { ins.facts = found; ins.detecting = false }
}
