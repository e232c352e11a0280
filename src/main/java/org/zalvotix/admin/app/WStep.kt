package org.zalvotix.admin.app

/** The steps of the wizard, in order. */
enum class WStep(val title: String) {
    /**
     * Declaration order is the wizard order, so moving an entry moves its step.
     */
    WHERE("Where"), PLAN("Pick a plan"), BUY("Buy"), PICK("Pick a server"),
    REINSTALL("Reinstall"), ENCRYPT("Encrypt"), INSTALL("ZalvoTix"), DONE("Done")
}
