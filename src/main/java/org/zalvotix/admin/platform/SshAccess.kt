package org.zalvotix.admin.platform

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ssh.NewSshKey

/** SSH access: keys, known hosts, and running commands on servers. */
interface SshAccess {

    /**
     * Reports readiness for [s] and [readOnly] without running anything.
     */
    fun signIn(s: Server, readOnly: Boolean): SignIn

    /** Marks the start of a burst of calls to [s]. No-op by default. */
    fun deliberateBegin(s: Server) {}

    /** Marks the end of a burst of calls to [s]. No-op by default. */
    fun deliberateEnd(s: Server) {}

    /**
     * The timeout comes from [SshCall.timeoutMs], 20 000 ms unless set. RunResult.timedOut marks a
     * kill.
     */
    fun run(call: SshCall): RunResult

    fun upload(call: SshCall, files: List<SshUpload>): RunResult

    /** Runs [call] while handing it [secret]; output goes to [onOutput]. */
    fun runSecret(call: SshCall, secret: CharArray, onOutput: (String) -> Unit = {}): RunResult

    /**
     * Redeems an access invite on [s]: signs in with the invite's own key [inviteKey] (an OpenSSH
     * PEM) and hands `libreaccess redeem` the public line of [fresh] and [deviceName] on stdin.
     */
    fun runRedeem(s: Server, inviteKey: String, fresh: NewSshKey, deviceName: String): RunResult =
        run(SshCall(SshTo.OfServer(s), SshWho.Pem(inviteKey), "libreaccess redeem",
            fresh.publicLine.trim() + "\n" + deviceName.replace(Regex("[\\r\\n]"), " ").trim() + "\n", 40_000))

    /** Opens an interactive ssh session driven by this app. */
    fun openDriven(
        title: String,
        call: SshCall,
        onOutput: (String) -> Unit,
        onExit: (Int) -> Unit,
    ): TerminalSession?

    fun ready(): SignIn?

    fun fingerprints(keyLines: String): String

    /** Forgets the known host key for [host] and [port]. */
    fun forgetHost(host: String, port: Int): String?

    /** Trusts the given host key lines for [host] and [port]. No-op by default. */
    fun trustHostKeys(host: String, port: Int, lines: List<String>) {}

    fun closeConnection(s: Server, readOnly: Boolean)

    /** Retries the login to [s]. No-op by default. */
    fun loginRetry(s: Server) {}

    fun offeredKeys(): List<OfferedKey>

    /** Replaces the device key; null where there is none. */
    fun resetDeviceKey(): String? = null

    /**
     * The default of 15 000 ms is shorter than an SshCall's 20 000 ms. The result may be null.
     */
    fun scanHostKeys(host: String, port: Int, timeoutMs: Int = 15000): String?

    val canDrive: Boolean

    fun knownHostsPath(at: SshAt): String

    /**
     * False unless overridden, matching deviceKey's null default.
     */
    val hasDeviceKey: Boolean get() = false

    fun readOnlyKey(create: Boolean): String?

    fun deviceKey(create: Boolean): String? = null
}
