package org.zalvotix.admin.model

import java.util.concurrent.CancellationException
import org.zalvotix.admin.app.EncryptOpts
import org.zalvotix.admin.app.KeyChoice
import org.zalvotix.admin.app.Wizard
import org.zalvotix.admin.model.Server

/**
 * Runs the encrypt flow for [s] at [ip] under a keep-alive hold. Cancellation
 * is passed on; any other failure ends in [failEnc].
 */
internal suspend fun Wizard.startEncrypt(
    s: Server,
    ip: String,
    k: KeyChoice,
    opts: EncryptOpts?
) {
    val hold = p.keepAlive.hold("Encrypting ${s.name}", encryptSteps[0])
    // Stored so the current hold can be reached while the flow runs.
    this.hold = hold
    try {
        encryptFlow(s, ip, k, opts)
    } catch (e: CancellationException) {
        // Rethrown so a cancelled run is not reported through failEnc.
        throw e
    } catch (e: Exception) {
        failEnc("Something went wrong (${e::class.simpleName}).")
    } finally {
        hold.close()
        // Clear the shared field only if no later run has put its own hold there.
        if (this.hold === hold) this.hold = null
    }
}
