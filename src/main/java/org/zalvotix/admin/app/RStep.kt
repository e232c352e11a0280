/*
 * Names each rescue step with three texts: its title before it runs, a text while it runs, and a
 * text once it has finished, matching RLineState's waiting, doing and done.
 */
package org.zalvotix.admin.app

/** The steps of the rescue, with a text for before, during and after each. */
enum class RStep(val title: String, val doing: String, val done: String) {
    RESCUE("Start the rescue system", "Starting the rescue system", "The rescue system is running"),
    LOGIN("Log in to the rescue system", "Logging in to the rescue system", "Logged in to the rescue system"),
    LOOK("Look at the disk", "Looking at the disk", "The disk is found"),
    OPEN("Open the encrypted disk", "Opening the encrypted disk", "The disk is open"),
    FIX("Get your access back", "Putting your access back", "Your access is back"),
    CLOSE("Close the disk", "Closing the disk", "The disk is closed"),
    /**
     * The title names two actions, switching rescue mode off and restarting, while the other two
     * texts speak only of the restart.
     */
    RESTART("Switch rescue mode off and restart", "Restarting from the server's own disk", "The server is restarting from its own disk"),
    UNLOCK("Unlock the disk", "Unlocking the disk", "The disk is unlocked"),
    VERIFY("Check that you are back in", "Checking that you are back in", "You are back in"),
    /**
     * As the last constant, WEBUI has the highest ordinal.
     */
    WEBUI("Reset the WebUI sign-in", "Making a new WebUI sign-in", "A new WebUI sign-in is made")
}
