package org.zalvotix.vault.core

/** Outcome of a move: moved, already done, or refused with a reason. */
sealed class Move {
    object Moved : Move()
    object Already : Move()
    /**
     * A class, not an object, because each refusal carries its own reason.
     */
    class Refused(val why: String) : Move()
}
