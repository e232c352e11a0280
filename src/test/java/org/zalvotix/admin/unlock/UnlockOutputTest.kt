/*
 * Checks that UnlockOutput.classify turns an unlock attempt's exit code, standard output, standard
 * error and time-out flag into one UnlockOutcome, and that fingerprints pulls key fingerprints out
 * of a key listing. Each assertion pairs one transcript with the outcome expected for it.
 */
package org.zalvotix.admin.unlock

import org.junit.Assert.assertEquals
import org.junit.Test

class UnlockOutputTest {
    /**
     * Keeps only the outcome so that most cases fit on one line; err defaults to empty and
     * timedOut to false.
     */
    private fun outcome(exit: Int, out: String, err: String = "", timedOut: Boolean = false) =
        UnlockOutput.classify(exit, out, err, timedOut).outcome

    @Test fun transcriptsReadAsWhatHappened() {
        assertEquals(UnlockOutcome.UNLOCKED, outcome(0, "cryptsetup: root set up successfully"))
        // The time-out is reported even though the output says the set-up succeeded, so the flag
        // outranks the text.
        assertEquals(UnlockOutcome.TIMED_OUT, outcome(0, "set up successfully", timedOut = true))
        // A changed key also prints "verification failed"; the change is what is told.
        assertEquals(UnlockOutcome.HOST_KEY_CHANGED, outcome(255, "",
            "WARNING: REMOTE HOST IDENTIFICATION HAS CHANGED!\nHost key verification failed."))
        assertEquals(UnlockOutcome.WRONG_PASSWORD, outcome(1, "No key available with this passphrase."))
        // Exit 255 with the remote host closing the connection counts as unlocked, not as a failed
        // connection.
        assertEquals(UnlockOutcome.UNLOCKED, outcome(255, "", "Connection to 203.0.113.7 closed by remote host."))
        val none = UnlockOutput.classify(255, "", "ssh: connect to host x port 2222: Connection refused\n")
        // The detail carries the stderr line without its trailing newline.
        assertEquals(UnlockOutcome.NO_ANSWER to "ssh: connect to host x port 2222: Connection refused", none.outcome to none.detail)
        assertEquals(UnlockOutcome.OTHER, outcome(3, "something else"))
        // From a line of bits, fingerprint, comment and type, only the fingerprint and the
        // bracketed type are kept; a line without that shape, such as "noise", yields nothing.
        assertEquals(listOf("SHA256:abc (ED25519)"), UnlockOutput.fingerprints("256 SHA256:abc root@box (ED25519)\nnoise"))
    }
}
