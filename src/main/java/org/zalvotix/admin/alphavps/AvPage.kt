package org.zalvotix.admin.alphavps

/** The page a session is driven through: it runs script expressions and goes to addresses. */
interface AvPage {
    val address: String?
    val loading: Boolean
    val alive: Boolean

    /** Runs [expr] in the page and gives its result as text, or null. */
    fun eval(expr: String): String?

    fun go(url: String)
}
