/*
 * These are the values SudoGrant.parse produces and SudoGrant.line turns into text; canTurnOff
 * accepts only Timed.
 */
package org.zalvotix.admin.health

/**
 * Whether sudo on the server asks the login for a password.
 *
 * Timed carries the end time in epoch seconds.
 */
sealed interface SudoGrantState {
    data object Root : SudoGrantState
    data object Password : SudoGrantState
    /**
     * SudoGrant.when_ multiplies untilSec by 1000 before formatting.
     */
    data class Timed(val untilSec: Long) : SudoGrantState
    data object Permanent : SudoGrantState
    /** The server gave an error or an incomplete answer; [why] is shown as is. */
    data class Unknown(val why: String) : SudoGrantState
}
