/*
 * Puts a key history entry back through the controller's users and reports the outcome with
 * controller.say.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.KeyHistory

/** Restores the selected history entry and reports the outcome. */
internal class KeyHistoryPutBack(
    private val controller: Controller,
    private val history: KeyHistory,
) {
    suspend operator fun invoke() {
        // A null result means success; otherwise the error text is passed on with true.
        val err = controller.users.putBack(history)
        if (err != null) controller.say(err, true) else controller.say("Put back.")
    }
}
