package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

enum class ManagedLevel {
    FULL,
    FINISH,
    MANUAL,
}

/**
 * How far the app runs [s] by itself: FULL when no setup step is left, FINISH while some are;
 * null while its setup isn't known yet.
 */
internal fun managedLevel(c: Controller, s: Server): ManagedLevel? {
    val view = c.setup.view(s)
    return when {
        !view.known -> null
        view.left == 0 -> ManagedLevel.FULL
        else -> ManagedLevel.FINISH
    }
}
