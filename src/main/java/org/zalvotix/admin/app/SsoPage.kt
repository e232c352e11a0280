package org.zalvotix.admin.app

/** A page opened by an [SsoOpener]. */
interface SsoPage {
    val address: String
    /** Runs [js] in the page and hands its string result to [then]. */
    fun eval(js: String, then: (String) -> Unit): Boolean
    /**
     * Callers end the page here when they are done with it.
     */
    fun close()
}
