package org.zalvotix.admin.install

import org.zalvotix.admin.app.LibreVaultNeeded
import org.zalvotix.admin.app.PasswordStrength
import org.zalvotix.admin.app.Phase
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.platform.SecretKind

/**
 * Disk encryption step. A server's disk is only ever encrypted on a fresh path; an existing disk
 * is reported but never changed.
 */
object EncryptStep : Step() {
    override val id = "encrypt"
    override val title = "Disk encryption"

    /**
     * True when the provider drops the key on reinstall, has a rescue
     * system, and the reinstall is done.
     */
    private fun needsKey(x: StepCtx): Boolean =
        x.c.wizard.hub.provider.reinstallDropsKey &&
            x.c.wizard.hub.provider.hasRescue &&
            x.c.wizard.reinstallPhase == Phase.DONE

    /**
     * Never optional once a reinstall has dropped the key and a rescue system can restore it.
     * Otherwise it is optional off a buying path, or on one without a rescue system.
     */
    override fun optional(x: StepCtx) =
        !needsKey(x) && (
            !x.path.buys ||
                // A buying path without a rescue system cannot encrypt.
                !x.c.wizard.hub.provider.hasRescue
            )

    override fun skipNote(x: StepCtx) = "Without encryption, anyone who gets hold of the disk can read what is on it."

    /**
     * Applies on a fresh path, and on an existing server whose encryption
     * is known: it unlocks, this app set it up, or the inventory reports it.
     */
    override fun applies(x: StepCtx): Boolean {
        // A fresh path applies even before a server exists; act then fails until one does.
        if (x.path.fresh) return true
        val s = x.server ?: return false
        return s.unlock != null || id in s.madeHere || x.c.adopt.inventory[s.id]?.encrypted != null
    }

    override fun look(x: StepCtx): StepStatus {
        val s = x.server
        val w = x.c.wizard
        // The serverId check keeps a finished run for another server from marking this one done.
        if (s != null && (id in s.madeHere || (w.encPhase == Phase.DONE && w.serverId == s.id))) {
            return StepStatus.Done("Encrypted and unlocked")
        }
        val inv = s?.let { x.c.adopt.inventory[it.id] }
        // Checked after the done case, so a disk this app encrypted is never reported as set up
        // another way.
        if (s != null && (inv?.encrypted == true || s.unlock != null)) {
            // Encrypted, but not by this app.
            return StepStatus.Found(
                "The disk is encrypted. It was set up another way.",
                listOf(KEEP),
            )
        }
        if (inv != null && inv.encrypted == false) {
            // An existing, unencrypted disk is not "to do" here: encrypting
            // it would mean erasing it.
            return StepStatus.Found(
                "The disk isn't encrypted. ${Brand.name} never " +
                    "encrypts a server that is in use: that erases the disk.",
                listOf(KEEP),
            )
        }
        return StepStatus.ToDo
    }

    override fun explain(x: StepCtx) = Explain(
        question = "Choose the disk password",
        body = "It is asked for after every restart. If it is lost, the data is lost.",
        info = "${Brand.name} downloads its signed script, checks the signature, runs it in the company's rescue " +
            "system, checks the server's identity against the fingerprints the script prints, and unlocks the " +
            "new disk.",
    )

    override suspend fun act(
        x: StepCtx,
        choice: StepChoice,
        progress: (String) -> Unit,
    ): ActResult {
        val w = x.c.wizard
        // A generated password goes straight into the secret store.
        if (choice.values["generate"] == "true") return actGenerated(x)

        // Missing fields read as empty strings, so two empty entries match and are left to the
        // strength check.
        val save = choice.values["save"] == "true"
        val pw = choice.values["password"].orEmpty()
        val again = choice.values["again"].orEmpty()
        if (pw != again) return ActResult.Failed("The two passwords are not the same.")
        val strength = PasswordStrength.of(pw)
        if (strength == PasswordStrength.Strength.TOO_SHORT) {
            return ActResult.Failed(strength.words)
        }
        // Input checks come first; the server, the rescue system and the secret store are checked
        // only for a usable password.
        if (x.server == null) return ActResult.Failed("There is no server yet.")
        if (!w.hub.provider.hasRescue) {
            return ActResult.Failed(
                "${w.hub.provider.name} has no rescue system, so the app cannot encrypt this disk. " +
                    "Skip this step, or encrypt the disk yourself.",
            )
        }
        // The secret store is needed only when the password is to be saved.
        if (save && !x.c.secretsAvailable) {
            return ActResult.NeedsKeeper(LibreVaultNeeded.line(x.c.secrets.status))
        }
        // Set before starting, so it is in place when the run begins.
        w.saveDiskPassword = save
        w.startEncrypt(choice.values["password"].orEmpty(), choice.values["again"].orEmpty())
        // Any phase other than RUNNING or NEEDS_INPUT after starting counts as a failure.
        val started = w.encPhase == Phase.RUNNING || w.encPhase == Phase.NEEDS_INPUT
        return if (started) ActResult.Ok("Started.")
        else ActResult.Failed(w.encMessage.ifBlank { "It couldn't start." })
    }

    override suspend fun verify(x: StepCtx): Verified =
        // Done only once the encryption run reports it.
        Verified(x.c.wizard.encPhase == Phase.DONE, x.c.wizard.encMessage)

    /**
     * Generates the disk password, stores it in the secret store, checks it
     * by reading it back, and only then starts the encryption with it.
     */
    internal fun actGenerated(x: StepCtx): ActResult {
        val w = x.c.wizard
        val s = x.server ?: return ActResult.Failed("There is no server yet.")
        if (!w.hub.provider.hasRescue) {
            return ActResult.Failed(
                "${w.hub.provider.name} has no rescue system, so the app cannot encrypt this disk. " +
                    "Skip this step, or encrypt the disk yourself.",
            )
        }
        if (!x.c.secretsAvailable) {
            return ActResult.NeedsKeeper(LibreVaultNeeded.line(x.c.secrets.status))
        }
        if (w.encPhase == Phase.RUNNING || w.encPhase == Phase.NEEDS_INPUT) {
            // Already started: a second run would replace the stored password.
            return ActResult.Ok("Started.")
        }
        val pw = x.c.keyHealth.newPassword()
        // A throwing save or read counts as not saved. Reading back also catches a save that
        // returned true but stored something else.
        val saved = runCatching {
            x.c.secrets.save(SecretKind.DISK_PASSWORD, s.id, pw) &&
                x.c.secrets.get(SecretKind.DISK_PASSWORD, s.id) == pw
        }.getOrDefault(false)
        if (!saved) {
            // The password could not be stored and read back: remove whatever
            // was written.
            runCatching { x.c.secrets.remove(SecretKind.DISK_PASSWORD, s.id) }
            return ActResult.NeedsKeeper(LibreVaultNeeded.line(x.c.secrets.status))
        }
        // The revision moves only after the stored password has been read back intact.
        x.c.secretsRev++
        w.saveDiskPassword = true
        // A generated password needs no confirmation, so it is passed as both entries.
        w.startEncrypt(pw, pw)
        val started = w.encPhase == Phase.RUNNING || w.encPhase == Phase.NEEDS_INPUT
        if (!started) {
            // A password that nothing uses must not rest where it can later be
            // mistaken for a working one.
            runCatching {
                // If removal throws, the revision is not bumped; the step still fails.
                x.c.secrets.remove(SecretKind.DISK_PASSWORD, s.id)
                x.c.secretsRev++
            }
            return ActResult.Failed(w.encMessage.ifBlank { "It couldn't start." })
        }
        return ActResult.Ok("Started.")
    }
}
