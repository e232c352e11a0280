package org.zalvotix.admin.app

/** One of the six stages of a move: its number, its title, and what it says while it runs. */
internal enum class MoveStage(val n: Int, val title: String, val doing: String) {
    /**
     * The n values run 1 to 6 in this order; title names the finished stage, doing the running
     * one.
     */
    MAKE(1, "New server made and encrypted", "Making and encrypting the new server"),
    SETUP(2, "ZalvoTix set up", "Setting up ZalvoTix"),
    COPY(3, "Copying apps · still online", "Copying the apps"),
    FINAL(4, "Final copy · a few minutes offline", "Making the final copy"),
    SWITCH(5, "Switch web addresses and devices", "Switching web addresses and devices"),
    CHECK(6, "Check every app", "Checking every app");
}
