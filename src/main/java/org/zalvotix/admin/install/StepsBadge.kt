package org.zalvotix.admin.install

import org.zalvotix.admin.app.Badge
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 *  The badge a server shows.
 *
 * Left while setup steps remain, None while the state is still unknown or
 * still being checked, Done otherwise.
 */
object StepsBadge {

    /** The badge for a server. None when we cannot know yet. */
    fun of(c: Controller, s: Server, except: Set<String> = emptySet()): Badge {
        val x = StepCtx(c, s.id)
        // When the state is unknown, show no badge rather than a wrong count.
        if (!Engine.known(x)) return Badge.None
        val left = Engine.left(x, except)
        return when {
            left > 0 -> Badge.Left(left)
            // Nothing is left, but a check is still running, so Done waits until it ends.
            Engine.anyChecking(x) -> Badge.None
            else -> Badge.Done
        }
    }
}
