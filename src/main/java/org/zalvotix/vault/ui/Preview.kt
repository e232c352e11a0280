package org.zalvotix.vault.ui

/** State a preview sets on screens that can't be reached any other way. */
object Preview {
    /**
     * One shared copy for the whole process, with no locking.
     */
    var query = ""
    var detailsOpen = false
    var makerOpen = false
    var devices = false

    /** A strong password was picked. */
    var strongPicked = false

    var viewing = false
}
