package org.zalvotix.admin.app

/** Opens [url] and returns a handle to the loaded page. */
fun interface SsoOpener {
    /**
     * Declared as a fun interface, so a lambda can act as the opener.
     */
    fun open(url: String): SsoPage?
}
