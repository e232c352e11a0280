package org.zalvotix.vault.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.io.File
import java.util.Locale
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.text.Charsets
import org.zalvotix.admin.vpn.AllowedApp
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.vault.core.ConnectorProblem
import org.zalvotix.vault.core.FileConnectorStore
import org.zalvotix.vault.core.Keyring
import org.zalvotix.vault.core.PrivateFiles
import org.zalvotix.vault.core.Sealed

class VaultModel(
    private val platform: VaultPlatform,
    private val iterations: Int,
    private val pinIterations: Int,
    private val link: ZalvoTixLink? = null,
    private val inline: Boolean = false,
) {
    private val connectorStore: FileConnectorStore = FileConnectorStore(platform.dataDir, platform::say)

    /** An answer given for every edition question without asking; null asks the user. */
    var autoAnswer: Boolean? = null

    /** The keyring password while the vault is open, kept in memory only. */
    private var mainPw: String? = null

    /** The sealed PIN and its wrong tries, kept in memory when the PIN is asked again after a restart. */
    private var memSeal: String? = null
    private var memTries: Int = 0

    var neverSites: NeverHere? = null

    /** True when another app opened the vault and expects to get the screen back. */
    @Volatile
    var openedByCaller: Boolean = false

    @Volatile
    var screenOn: Boolean = false

    var typeVaultPassword by mutableStateOf(false)

    var controlAsk by mutableStateOf<ControlAsk?>(null)

    var editionAsk by mutableStateOf<EditionQuestion?>(null)

    var neverList by mutableStateOf<List<String>>(emptyList())

    var allowedApps by mutableStateOf<List<AllowedApp>>(emptyList())
        private set

    private var unlockWhy by mutableStateOf<String?>(null)

    var focusUnlock by mutableStateOf(0)

    val activity: SnapshotStateList<String> = mutableStateListOf()

    val gate: ControlGate = ControlGate()

    private val autoLock: AutoLock = AutoLock()

    var autoLockMinutes by mutableStateOf(autoLock.minutes)
        private set

    var lockedNotice by mutableStateOf<String?>(null)

    var pinAskAfterRestart by mutableStateOf(false)
        private set

    var pinOn by mutableStateOf(false)
        private set

    var pinError by mutableStateOf<String?>(null)

    var passOn by mutableStateOf(false)
        private set

    var passOffer by mutableStateOf(false)
        private set

    var passError by mutableStateOf<String?>(null)

    /** A question to the user about a candidate; [answer] completes with the choice. */
    class EditionQuestion(
        val who: Candidate,
        val answer: CompletableFuture<Boolean> = CompletableFuture(),
    )

    /**
     * True when the start state is Found, no keyring is open and the password field is not shown.
     */
    val foundLeadsWithKeyring: Boolean get() = start == Start.Found && keyring == null && !typeVaultPassword

    val hasLink: Boolean get() = link != null

    fun reloadNever() {
        neverList = neverSites?.all() ?: emptyList()
    }

    fun removeNever(host: String) {
        neverSites?.remove(host)
        reloadNever()
    }

    val allowedAppsFile: AllowedAppsFile
        get() = AllowedAppsFile(File(platform.dataDir, "allowed-apps.json"))

    fun reloadAllowedApps() {
        allowedApps = allowedAppsFile.all()
    }

    fun removeAllowedApp(key: String) {
        allowedAppsFile.remove(key)
        reloadAllowedApps()
    }

    /** Shows the question and waits for the answer; no answer in time counts as no. */
    fun askEdition(who: Candidate, waitMs: Long = 300000L): Boolean {
        // A set autoAnswer returns at once and shows no prompt.
        autoAnswer?.let { return it }
        val question = EditionQuestion(who)
        editionAsk = question
        return try {
            // A timeout, an interruption or a cancelled future lands in the catch and counts as
            // no.
            question.answer.get(waitMs, TimeUnit.MILLISECONDS)
        } catch (e: Exception) {
            false
        } finally {
            // Another question may have replaced this one while waiting, so the prompt is cleared
            // only if it is still this one.
            if (editionAsk === question) {
                editionAsk = null
            }
        }
    }

    fun answerEdition(yes: Boolean) {
        // Does nothing to a question that is no longer shown, but still hands the screen back to a
        // caller.
        editionAsk?.answer?.complete(yes)
        editionAsk = null
        backToCaller()
    }

    var unlockReason: String?
        get() = unlockWhy
        set(value) {
            unlockWhy = value
            // Clearing the reason does not leave the lock page.
            if (value != null) {
                showLockPage()
            }
        }

    private fun backToCaller() {
        // Cleared before going back, so a second call does not go back again.
        if (openedByCaller) {
            openedByCaller = false
            platform.goBack()
        }
    }

    private val settingsFile: File get() = File(platform.dataDir, "settings.txt")

    /** Reads a "key=value" line from the settings file; null when missing or unreadable. */
    private fun setting(key: String): String? = runCatching {
        // The first matching line wins, and the value keeps any later '=' characters.
        settingsFile.readLines().firstOrNull { it.startsWith("$key=") }?.substringAfter('=')?.trim()
    }.getOrNull()

    /** Replaces the line for [key] and drops blank lines; failures are ignored. */
    private fun putSetting(key: String, value: String) {
        runCatching {
            val kept = if (settingsFile.exists()) {
                settingsFile.readLines().filter { it.isNotBlank() && !it.startsWith("$key=") }
            } else {
                emptyList()
            }
            PrivateFiles.atomic(settingsFile, (kept + "$key=$value").joinToString("\n", postfix = "\n"))
        }
    }

    private fun savedMinutes(): Int? = setting("autolock")?.toIntOrNull()

    fun setAutoLock(minutes: Int) {
        // The clamped value is what gets stored and shown, and touch then counts this change as
        // use.
        autoLock.minutes = AutoLock.clamp(minutes)
        autoLockMinutes = autoLock.minutes
        putSetting("autolock", autoLockMinutes.toString())
        autoLock.touch()
    }

    fun touch() {
        autoLock.touch()
    }

    fun checkAutoLock(): Boolean {
        // Only an open keyring can expire.
        if (keyring != null && autoLock.expired()) {
            lock()
            val words = AutoLock.words(autoLockMinutes).lowercase(Locale.ROOT)
            lockedNotice = "Locked after $words of no use."
            return true
        }
        return false
    }

    fun onResume() {
        // Skips the refresh when the keyring is closed, when inline is set, or when checkAutoLock
        // has just locked it.
        if (!checkAutoLock() && !inline && keyring != null) {
            machines.tick()
            freshen(3000L)
        }
    }

    private val pinFile: File get() = File(platform.dataDir, "pin.seal")

    /** The sealed keyring password and the count of wrong tries, from memory or the PIN file. */
    private fun readPin(): Pair<String, Int>? {
        if (pinAskAfterRestart) {
            return memSeal?.let { it to memTries }
        }
        val lines = runCatching { pinFile.readLines() }.getOrNull() ?: return null
        // The first line holds the wrong-try count and the second the device-wrapped seal; a count
        // that doesn't parse counts as 0.
        if (lines.size < 2) {
            return null
        }
        val sealed = platform.unwrapForDevice(lines[1].trim()) ?: return null
        return sealed to (lines[0].trim().toIntOrNull() ?: 0)
    }

    private fun writePin(sealed: String, tries: Int) {
        if (pinAskAfterRestart) {
            memSeal = sealed
            memTries = tries
            // In memory mode no seal is left on disk.
            pinFile.delete()
        } else {
            runCatching {
                PrivateFiles.atomic(pinFile, "$tries\n${platform.wrapForDevice(sealed)}\n")
            }
        }
    }

    private fun dropPin() {
        memSeal = null
        memTries = 0
        runCatching { pinFile.delete() }
        pinOn = false
    }

    fun turnOnPin(pin: String, again: String) {
        // Needs the keyring password from an open vault, because the PIN seals that password;
        // otherwise nothing happens.
        val main = mainPw ?: return
        if (pin.length < 4) {
            pinError = "Use at least 4 characters."
            return
        }
        if (pin != again) {
            pinError = "The two PINs are different."
            return
        }
        io {
            writePin(Sealed.seal("lvpin", main.toByteArray(Charsets.UTF_8), pin, pinIterations), 0)
            pinError = null
            pinOn = true
            notice = "Unlock with a PIN is on."
        }
    }

    fun turnOffPin() {
        dropPin()
        pinError = null
        notice = "Unlock with a PIN is off."
    }

    /** Moves the sealed PIN between memory and the PIN file. */
    fun switchPinAskAfterRestart(on: Boolean) {
        // Read before the flag flips, since readPin takes the seal from memory or from the file by
        // that flag; the seal is then written to the new place.
        val saved = readPin()
        pinAskAfterRestart = on
        putSetting("pinrestart", if (on) "1" else "0")
        if (saved != null) {
            writePin(saved.first, saved.second)
        }
        // Turning it on removes the PIN file even when there was no seal to move.
        if (on) {
            runCatching { pinFile.delete() }
        }
    }

    /** Opens the keyring with the PIN; five wrong tries drop the PIN. */
    fun unlockWithPin(pin: String) {
        io {
            val saved = readPin()
            if (saved == null) {
                pinOn = false
                return@io
            }
            val (sealed, tries) = saved
            val opened = Sealed.open("lvpin", sealed, pin, pinIterations)
            val main = opened.plain?.let { String(it, Charsets.UTF_8) }
            if (main == null) {
                val wrongTries = tries + 1
                // A damaged seal drops the PIN at once. With 3 wrong tries stored, a wrong PIN
                // makes 4 and leaves 1 try; with 4 stored, the next miss makes 5 and drops the
                // PIN.
                if (!opened.damaged && wrongTries < 5) {
                    writePin(sealed, wrongTries)
                    val left = 5 - wrongTries
                    lockedError = "That isn't your PIN. $left ${if (left == 1) "try" else "tries"} left."
                    return@io
                }
                dropPin()
                lockedError = null
                lockedNotice = "Too many wrong PINs. Use your Keyring password; you can set a PIN again in Settings."
                return@io
            }
            val (found, problem) = Keyring.open(connectorStore, main, iterations)
            if (found == null) {
                // A damaged connector keeps the PIN. Any other failure means the password inside
                // the seal no longer opens the keyring.
                if (problem == ConnectorProblem.DAMAGED) {
                    lockedError = null
                    connectorDamaged = true
                } else {
                    dropPin()
                    lockedError = null
                    lockedNotice = "Your Keyring password changed. Type it once; set your PIN again in Settings."
                }
                return@io
            }
            // Writes only to reset a nonzero count after a right PIN.
            if (tries != 0) {
                writePin(sealed, 0)
            }
            afterOpen(found, main)
        }
    }

    private val passFile: File get() = File(platform.dataDir, "password.seal")

    private fun readPassSeal(): String? {
        val sealed = runCatching { platform.unwrapForDevice(passFile.readText().trim()) }.getOrNull()
        // An empty seal counts as none.
        return sealed?.takeIf { it.isNotEmpty() }
    }

    private fun writePassSeal(main: String, password: String) {
        PrivateFiles.atomic(
            passFile,
            platform.wrapForDevice(Sealed.seal("lvpass", main.toByteArray(Charsets.UTF_8), password, pinIterations)) + "\n",
        )
        passOn = true
    }

    private fun dropPassSeal() {
        runCatching { passFile.delete() }
        passOn = false
    }

    /** Offers a password seal once, unless one is on or the offer was already answered. */
    private fun offerPassword() {
        // Any saved passoffer value, whatever it is, means the offer was already answered.
        if (!passOn && setting("passoffer") == null) {
            passOffer = true
        }
    }
}
