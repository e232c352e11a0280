package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

import org.zalvotix.admin.app.FoundServer
import org.zalvotix.admin.brand.Brand

/** What the import screen says. */
object ImportWords {

    fun found(n: Int): String = if (n == 1) "1 server found" else "$n servers found"

    /** The import button's label, with the count. */
    fun button(n: Int): String = when (n) {
        0 -> "Import"
        1 -> "Import 1 server"
        else -> "Import $n servers"
    }

    /** The line under the name: where a server is, or that it will need a password. */
    fun line(f: FoundServer): String {
        f.addedAs?.let { return "Already in ${Brand.name}" }
        // A key on hand or a check proving one works both count; a missing check counts as no key.
        val access = when {
            f.key != null               -> "key found"
            f.check?.keyWorks == true   -> "key found"
            else                        -> return "No key · will ask for a password"
        }
        return "${f.host.address} · $access"
    }

    /** The small tag on a row, when it needs naming at all. */
    fun tag(f: FoundServer): Pair<String, Color>? = when {
        f.addedAs != null                     -> "Added" to Lp.muted
        // Checked before reachability, so a row needing a password says Password even when it gave
        // no answer.
        f.key == null && f.check?.keyWorks != true -> "Password" to Lp.amber
        f.check?.reachable == false           -> "No answer" to Lp.amber
        else                                  -> null
    }
}
