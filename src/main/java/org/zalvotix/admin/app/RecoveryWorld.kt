package org.zalvotix.admin.app

import org.zalvotix.admin.platform.RunResult

/**
 * Recovery's hands: everything a recovery run does to the server, the provider and the
 * device goes through this boundary.
 */
interface RecoveryWorld {

    /** The hosting company's name. */
    val company: String

    /** The server the run works on. */
    val serverName: String

    /** The user to log in as over ssh. */
    val sshUser: String

    /** The script the run sends to the server. */
    val script: String

    /** Words describing the provider's panel. */
    val panelWords: String

    /** The probe that tells whether the rescue system is running. */
    val rescueProbe: String?

    /** Whether the provider is driven through its API. */
    val viaApi: Boolean

    /** Whether the provider e-mails the rescue password. */
    val emailsPassword: Boolean

    /** Whether the server's disks are known to be encrypted. */
    val knownEncrypted: Boolean

    /** This device's key. */
    fun deviceKey(): DeviceKey

    /** The password the user handed over, if any. */
    fun handedPassword(): CharArray?

    /** A fresh password. */
    fun newPassword(): String

    /** The root password of the rescue system, or `null` when none is known. */
    fun rootPassword(): String?

    /** The disk encryption password. */
    fun diskPassword(): DiskPw

    /** Try to open the data disks with the given password. */
    suspend fun unlockDisk(pw: String): UnlockResult

    // --- auth ---

    /** Log in with a password. */
    suspend fun passwordLogin(pw: CharArray): Boolean?

    /** Log in over ssh. */
    suspend fun sshLogin(): Boolean

    /** Log in by key instead of by a password. */
    suspend fun keyLogin(): Boolean

    // --- rescue ---

    /** Ask the provider to start the rescue system. */
    suspend fun startRescue(): String?

    /**
     * Like the other suspending calls here, this reports only a Boolean, with no message text,
     * unlike startRescue and rescueOff.
     */
    suspend fun sshBack(): Boolean

    /** Bring up the rescue system and wait for it. */
    suspend fun rescueUp(): Boolean

    /** Whether the running system is the rescue system, answered right now. */
    suspend fun inRescue(): Boolean

    /** Undo the rescue activation. */
    suspend fun rescueOff(): String?

    /** Reset the web UI password. */
    suspend fun resetWebui(): String?

    /** What went wrong with rescue, read from command output; `null` when nothing is known. */
    fun rescueProblem(out: String): String? = null

    /** Set the root password to [pw], remembering the old one. */
    fun keepRootPassword(pw: String): Boolean

    /** Put back the root password the server had. */
    fun restoreRootPassword(old: String?)

    /** Send [text] to the server. Returns whether it arrived. */
    suspend fun upload(text: String): Boolean

    // --- progress ---

    fun log(text: String)

    /**
     * timeoutMs defaults to 60 000 ms, one minute, and stdin stays null unless input is given. The
     * caller gets a RunResult rather than a Boolean, so it has the command's outcome to work with,
     * not just success or failure.
     */
    suspend fun run(command: String, stdin: String? = null, timeoutMs: Int = 60_000): RunResult

    /** Whether the web UI answers. */
    suspend fun webAnswers(): Boolean
}
