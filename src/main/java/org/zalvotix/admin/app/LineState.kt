package org.zalvotix.admin.app

/** The state a status line is shown in. */
enum class LineState {
    OK,

    BAD,

    /**
     * Still pending, neither a finished success nor a finished failure.
     */
    WAIT,
}
