package org.zalvotix.admin.app

/**
 * What the get-back-in screen shows for one server: the headline and the words under it, the
 * check lines, the main action with its icon name, the other ways in, and whether the server
 * itself isn't answering ([broken]).
 */
class BackInModel(
    val headline: String,
    val detail: String,
    val lines: List<CheckLine>,
    val main: CheckAction,
    val mainIcon: String,
    val ways: List<WayLine>,
    val broken: Boolean,
) {
    /** The server itself doesn't answer, so the screen leads with the power icon. */
    val serverOff: Boolean get() = broken
}
