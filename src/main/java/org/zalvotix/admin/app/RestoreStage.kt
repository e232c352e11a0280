package org.zalvotix.admin.app

/**
 * The six stages of a restore: its number, the title once done, and the words while doing it.
 */
enum class RestoreStage(val n: Int, val title: String, val doing: String) {
    /**
     * n counts from 1 in declaration order, so n is always ordinal + 1. Keep them in step when
     * adding a stage.
     */
    MAKE(1, "New server made and encrypted", "Making and encrypting the new server"),
    SETUP(2, "ZalvoTix set up", "Setting up ZalvoTix"),
    CONNECT(3, "Backups opened", "Opening the backups"),
    RESTORE(4, "Settings, apps and files back", "Bringing back the settings, apps and files"),
    SWITCH(5, "Switch web addresses and devices", "Switching web addresses and devices"),
    CHECK(6, "Check every app", "Checking every app"),
}
