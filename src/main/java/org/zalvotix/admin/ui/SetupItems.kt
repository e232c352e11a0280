package org.zalvotix.admin.ui

import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.plural

/**
 * The rows of the setup card, grouped by who acts on them, and the sub-line that sums them up.
 */
class SetupItems(
    val needs: List<SetupRowItem>,
    val auto: List<SetupRowItem>,
    val done: List<SetupRowItem>,
    /** Checks underway now. */
    val checking: List<SetupRowItem> = emptyList(),
    /** Optional things that are on offer. */
    val offers: List<SetupRowItem> = emptyList(),
    /** Steps that hit an error instead of finishing. */
    val couldnt: List<SetupRowItem> = emptyList(),
) {
    /**
     * Only the needs, auto and done rows are counted; checking, offers and couldnt rows are left
     * out of the total.
     */
    val total: Int get() = needs.size + auto.size + done.size

    /** "Checking 3 things…", or null when none are running. */
    val checkingLine: String? get() =
        if (checking.isEmpty()) null else "Checking ${plural(checking.size, "thing")}…"

    /**
     * Count-based summary. While a check is in flight it holds the line unless there's already
     * something for the owner to do.
     */
    val line: String
        get() {
            val n = needs.size
            val p = auto.size
            return when {
                // The `!!` cannot throw here, since checkingLine is null only when checking is
                // empty.
                n == 0 && checking.isNotEmpty() -> checkingLine!!
                n == 0 && p == 0 -> "Everything is set up."
                p == 0 -> if (n == 1) "1 thing to do." else "$n things to do."
                // Reached only with needs empty and auto non-empty, e.g. p=1 gives "1 thing <brand
                // name> is doing for you."
                n == 0 -> "${if (p == 1) "1 thing" else "$p things"} ${Brand.name} is doing for you."
                else -> "${plural(p, "thing")} ${Brand.name} can do for you, $n for you to do."
            }
        }
}
