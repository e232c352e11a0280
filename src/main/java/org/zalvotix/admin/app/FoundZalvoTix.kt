package org.zalvotix.admin.app

// A server counts as a ZalvoTix when one of its addresses answers the public
// branding endpoint with 200 and a body that looks like ZalvoTix branding.
suspend fun foundZalvoTix(urls: List<String>, controller: Controller): Boolean {
    // Addresses are tried in order until one matches; an empty list gives false.
    for (b in urls) {
        try {
            // Trailing slashes are trimmed to avoid a double slash; each address gets 5 000 ms.
            val r = controller.p.http.get(b.trimEnd('/') + "/api/branding/public", true, 5000)
            if (r.code == 200 && Controller.looksLikeZalvoTix(r.body)) return true
        } catch (_: Exception) { /* an unreachable address counts as not found */ }
    }
    return false
}
