package org.zalvotix.admin.demo

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.OfferedKey
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SignIn
import org.zalvotix.admin.platform.SshAccess
import org.zalvotix.admin.platform.SshAt
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshUpload
import org.zalvotix.admin.platform.TerminalSession

/**
 * Browse-the-demo SSH: it refuses to connect to anything. A tap in demo mode
 * does not resolve a hostname, open a socket, or file a known-hosts entry.
 *
 * Readiness and sign-in report OK, since there is no real key to check.
 */
object DemoSsh : SshAccess {

    /**
     * Driven terminals are not offered, which fits openDriven always returning null.
     */
    override val canDrive: Boolean = false
    override fun ready(): SignIn = SignIn.OK
    override fun signIn(s: Server, readOnly: Boolean): SignIn = SignIn.OK
    /**
     * No host keys are fetched, so scans and fingerprints both come back empty.
     */
    override fun scanHostKeys(host: String, port: Int, timeoutMs: Int): String = ""
    override fun fingerprints(keyLines: String): String = ""
    override fun knownHostsPath(at: SshAt): String = "/demo/known_hosts"
    override fun offeredKeys(): List<OfferedKey> = emptyList()
    /**
     * No key is returned even when create is true; nothing is generated.
     */
    override fun readOnlyKey(create: Boolean): String? = null

    /** The refusal every operation returns. It names the reason, so an empty
     *  panel is never mistaken for a problem to retry. */
    private fun refused(): RunResult =
        RunResult(255, "", "Demo mode contacts no server")

    /**
     * Exit 255 is the code ssh itself uses for its own failures.
     */
    override fun run(call: SshCall): RunResult = refused()

    // A demo runs nothing, but the password handed in is still wiped so it is
    // never left readable.
    override fun runSecret(
        call: SshCall, secret: CharArray, onOutput: (String) -> Unit,
    ): RunResult {
        secret.fill('\u0000')
        return refused()
    }

    override fun upload(call: SshCall, files: List<SshUpload>): RunResult = refused()

    override fun openDriven(
        title: String,
        call: SshCall,
        onOutput: (String) -> Unit,
        onExit: (Int) -> Unit,
    ): TerminalSession? = null

    // A demo keeps no session or host to tear down.
    override fun closeConnection(s: Server, readOnly: Boolean) = Unit
    /**
     * Nothing was recorded, so nothing is forgotten.
     */
    override fun forgetHost(host: String, port: Int): String? = null
}
