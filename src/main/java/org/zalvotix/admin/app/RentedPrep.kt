package org.zalvotix.admin.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.InstallLpStep
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.Verified
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.server.EncryptSummary

/**
 * Prepares a rented machine to move: start its rescue system, read its disks and
 * network, encrypt them, unlock and install ZalvoTix, through the [Wizard].
 *
 * Each step checks the machine before it acts, so a retry skips what is done.
 */
class RentedPrep(private val hub: ServerMoveHub) {

    internal val controller: Controller get() = hub.c

    private val wizard: Wizard get() = controller.wizard

    class Target(
        val b: Server,
        val key: KeyChoice,
        val ip: String,
    )

    private fun stop(text: String): Nothing = throw ServerMoveHub.Stop(MoveStage.MAKE, text)

    private fun needs(text: String): Nothing = throw ServerMoveHub.NeedsYou(text)

    /** The server, key and address this move works against, or a reason to stop. */
    private fun target(m: ServerMove): Target {
        val server = hub.server(m.bId) ?: stop("The new server is not in the app any more.")
        if (m.hostId.isBlank() || m.remoteId.isBlank()) stop(
            "${server.name} is not linked to a hosting company, so ${Brand.name} cannot " +
                "start its rescue system. Start it in your company's panel and use " +
                "I'll do it myself.",
        )
        wizard.bind(m.hostId, m.remoteId, server)
        /**
         * A provider that encrypts from a helper is refused here, even when it has a rescue
         * system.
         */
        if (!wizard.hub.provider.hasRescue || wizard.hub.provider.encryptsFromHelper) stop(
            "${wizard.hub.provider.name} has no rescue system ${Brand.name} can start " +
                "for a machine you rent.",
        )
        val key = wizard.key ?: stop(
            "There is no SSH key to log in to the rescue system with. Open Keys, make " +
                "or pick one, and try again.",
        )
        // Without a recorded host, the address the hosting company lists is used.
        val ip = server.host.ifBlank { wizard.remote?.ip.orEmpty() }
        if (ip.isBlank()) stop("The hosting company has not given ${server.name} an address yet.")
        return Target(server, key, ip)
    }

    /** True once the rescue system answers this app's key. Makes no changes. */
    private suspend fun answers(t: Target): Boolean {
        val r = wizard.rescueShell(t.ip, t.key, "echo LIBREADMIN_OK")
        return "LIBREADMIN_OK" in r.out
    }

    /**
     * The rescue system is up and accepts the key. Starts it when it is not.
     *
     * A machine listed as in rescue mode is given a while to answer before it is
     * restarted into the rescue system.
     */
    suspend fun rescue(m: ServerMove): ServerMove {
        val t = target(m)
        // Once the disk is encrypted the step is marked done without touching the machine.
        if (m.encDone) return m.copy(rescueDone = true)
        val provider = wizard.hub.provider
        // A failed listing counts as not in rescue mode, so the rescue system is started rather
        // than waited for.
        val already = try {
            val servers = withContext(controller.p.io) { provider.servers() }
            servers.find { it.id == m.remoteId }?.inRescue == true
        } catch (e: Exception) {
            false
        }
        val up = if (already) {
            // The wait is the shorter of hub.waitMs and two minutes. With waitMs at 300000 it
            // waits at most 120000 ms.
            val deadline = minOf(hub.waitMs, RESCUE_LISTED_WAIT_MS)
            var elapsed = 0L
            var ok = withContext(controller.p.io) { controller.p.net.tcpOpen(t.ip, 22, 2500) }
            // The test comes before each sleep, so one more probe runs once elapsed reaches the
            // deadline. With a 120000 ms deadline and pollMs 5000, that is 25 probes after the
            // first, 26 in all.
            while (!ok && elapsed <= deadline) {
                // A pollMs of zero or less becomes 1 ms, so elapsed always grows and the loop
                // ends.
                delay(hub.pollMs.coerceAtLeast(1L))
                elapsed += hub.pollMs.coerceAtLeast(1L)
                ok = withContext(controller.p.io) { controller.p.net.tcpOpen(t.ip, 22, 2500) }
            }
            ok
        } else {
            false
        }
        if (!up) {
            if (already) {
                hub.say(m, "Listed as in rescue mode, but nothing answers. Restarting it into the rescue system")
            } else {
                hub.say(m, "Starting the rescue system")
            }
            val (_, failed) = wizard.rescueOn(t.b, t.ip, t.key)
            if (failed != null) stop(failed)
        }
        if (!answers(t)) {
            // A provider that mails a password is asking for the one it sent you.
            if (provider.emailsRescuePassword) {
                // needs throws, so the stop below is reached only for a provider that does not
                // email a password.
                needs(RESCUE_PW)
            }
            stop(
                "The rescue system did not accept this app's key. Start rescue mode again, " +
                    "or do this step by hand.",
            )
        }
        // The stored move is read again so that only rescueDone changes and other fields saved in
        // the meantime are kept.
        return hub.put((hub.get(m.id) ?: m).copy(rescueDone = true))
    }

    /**
     * The rescue system wants the emailed password. It is typed into the built-in
     * terminal; true once the rescue system answers the key.
     */
    suspend fun rescueWithPassword(m: ServerMove, pw: CharArray): Boolean {
        val t = try {
            target(m)
        } catch (e: ServerMoveHub.Stop) {
            // The password never reaches the terminal on this path, so it is cleared here before
            // the stop goes on.
            pw.fill('\u0000')
            throw e
        }
        val r = wizard.putKeyWithPassword(t.b, wizard.rescueAddress(t.ip), t.key, pw)
            ?: stop("The built-in terminal could not start.")
        if (!r) return false
        return answers(t)
    }

    /** Whether the rescue step is finished, decided by the machine itself. */
    suspend fun rescueCheck(m: ServerMove): Verified {
        val t = try {
            target(m)
        } catch (e: ServerMoveHub.Stop) {
            return Verified(false, e.text)
        }
        // A failed listing is not taken as proof that the rescue system is off.
        val listed = try {
            withContext(controller.p.io) { wizard.hub.provider.servers() }
                .find { it.id == m.remoteId }
        } catch (e: Exception) {
            null
        }
        // Only a listing that names this machine as not in rescue fails here. A missing or failed
        // listing falls through to the shell test.
        if (listed != null && !listed.inRescue) return Verified(false, "Not in rescue mode yet.")
        return if (answers(t)) Verified(true)
        else Verified(false, "The rescue system does not answer yet.")
    }

    /**
     * Puts the rescue system on a machine whose shell is not answering.
     * Refuses once the disk is encrypted.
     */
    private suspend fun ensureRescue(m: ServerMove, t: Target) {
        // A shell that answers is accepted even after encryption. Only starting rescue again is
        // refused.
        if (answers(t)) return
        if (m.encDone) stop("${t.b.name} is already encrypted, so rescue mode was not started again.")
        hub.say(m, "Starting the rescue system")
        val (_, failed) = wizard.rescueOn(t.b, t.ip, t.key)
        failed?.let { stop(it) }
        if (!answers(t)) stop("The rescue system did not accept this app's key.")
    }

    /** Whether the encryption script can keep a second copy, or null when not yet known. */
    fun mirrorKnown(): Boolean? = hub.mirrorCapable

    /** Fetches the script once and reads what it can do. */
    suspend fun learnMirror() {
        // The answer is kept. A failed fetch leaves it null, so a later call tries again.
        if (hub.mirrorCapable != null) return
        val (body, _) = wizard.fetchScript()
        if (body != null) hub.mirrorCapable = Encrypt.supportsMirror(body)
    }

    /**
     * Reads `lsblk` in the rescue system and chooses the disks to use, refusing
     * what ZalvoTix does not do.
     */
    suspend fun disks(m: ServerMove): ServerMove {
        if (m.encDone) return m
        val t = target(m)
        ensureRescue(m, t)
        val r = wizard.rescueShell(t.ip, t.key, "lsblk -b -d -n -o NAME,SIZE,TYPE,ROTA,MODEL")
        // Sorting by device name makes the choice of first disk the same on every run.
        val disks = Encrypt.parseDisks(r.out).sortedBy { it.dev }
        if (disks.isEmpty()) stop("The rescue system did not show a disk to put the system on.")

        val hw = wizard.remote?.hardware?.hardwareRaid == true
        val pick: Encrypt.Disk
        val second: Encrypt.Disk?
        val summary: String
        if (hw) {
            // The machine's own RAID shows as one disk: use the largest.
            pick = disks.maxByOrNull { it.bytes }!!
            second = null
            summary = "One disk of ${bytesWords(pick.bytes)}, the machine's own RAID"
        } else if (disks.size == 1) {
            pick = disks[0]
            second = null
            summary = "1 disk of ${bytesWords(pick.bytes)}"
        } else if (disks.size == 2 && Encrypt.sameSize(disks[0], disks[1])) {
            pick = disks[0]
            second = disks[1]
            summary = "2 disks of ${bytesWords(pick.bytes)}"
        } else if (disks.size == 2) {
            // This sorts by kind, then by size from largest down, and takes the first.
            pick = disks.sortedWith(compareBy<Encrypt.Disk> { it.rotational }.thenByDescending { it.bytes }).first()
            second = null
            summary = "2 different disks, the ${bytesWords(pick.bytes)} one is used"
        } else {
            stop(
                "${t.b.name} shows ${disks.size} disks. ZalvoTix can use one disk, or " +
                    "two of the same size. Set this one up by hand.",
            )
        }

        val base = hub.get(m.id) ?: m
        return hub.put(
            base.copy(
                diskLine = summary,
                diskDev = pick.dev,
                diskDev2 = second?.dev.orEmpty(),
            ),
        )
    }

    /** Choices on the disks step, or null when there is nothing to choose. */
    fun diskChoices(m: ServerMove): List<Pair<String, String>>? {
        // There are choices only when a second disk was found and the disks step is done.
        if (m.diskDev2.isBlank() || !m.disksDone) return null
        val mirror = "Keep a second copy on the other disk (recommended)"
        val span = "Use both for more room"
        val one = "Use one disk"
        // A script without mirror support is offered spanning or one disk, never a mirror.
        return if (hub.mirrorCapable == true) listOf("mirror" to mirror, "span" to span)
        else listOf("span" to span, "one" to one)
    }

    /**
     * The plan that will actually be asked for. A mirror is only asked of a
     * script that can make one.
     */
    fun effectivePlan(m: ServerMove, mirrorOk: Boolean): String {
        // With one disk the plan is always one, whatever was chosen.
        if (m.diskDev2.isBlank()) return "one"
        // A blank plan becomes mirror when the script can mirror, else span. A chosen mirror the
        // script cannot make also becomes span.
        val plan = m.diskPlan.ifBlank { if (mirrorOk) "mirror" else "span" }
        return if (plan == "mirror" && !mirrorOk) "span" else plan
    }

    /**
     * Reads how the rescue system got its network, so the new system can keep it.
     */
    suspend fun network(m: ServerMove): ServerMove {
        if (m.encDone) return m
        val t = target(m)
        ensureRescue(m, t)
        val r = wizard.rescueShell(t.ip, t.key, "ip -4 route show default")
        val mode = Encrypt.netModeOf(r.out)
        val summary = when (mode) {
            "dhcp"   -> "The rescue system got its address by DHCP"
            "static" -> "The address and gateway stay as they are"
            else     -> "Could not tell how the rescue system got its address, so DHCP is used"
        }
        val base = hub.get(m.id) ?: m
        return hub.put(
            base.copy(netLine = summary, netMode = mode),
        )
    }

    /** What the machine shows from here: an unlock prompt, encrypted disks, or neither. */
    enum class Seen { NONE, PROMPT, LUKS }

    suspend fun observe(m: ServerMove, t: Target): Seen {
        val summary = Encrypt.parseSummary(m.encSummary)
        val unlock = t.b.unlock
        // Lookups go in order: the script's summary, then the server's unlock record, then 2222.
        // The address follows the same order.
        val port = summary?.unlockPort ?: unlock?.port ?: 2222
        val ip = summary?.ip ?: unlock?.host ?: t.ip
        val prompt = withContext(controller.p.io) { controller.p.net.tcpOpenDirect(ip, port, 2500) }
        if (prompt) return Seen.PROMPT
        // The recorded ssh port, or a non-default one once the move is marked encrypted.
        val ssh = summary?.sshPort
            ?: t.b.sshPort.takeIf { it != 22 && m.encDone }
        if (ssh != null) {
            val up = withContext(controller.p.io) { controller.p.net.tcpOpen(ip, ssh, 2500) }
            if (up) return Seen.PROMPT
        }
        // Encrypted disks are looked for only through the rescue shell.
        return if (luks(t)) Seen.LUKS else Seen.NONE
    }

    private suspend fun luks(t: Target): Boolean {
        // grep -c prints 0 and exits non-zero when nothing matches, so only the printed count is
        // read, not the exit status.
        val r = wizard.rescueShell(t.ip, t.key, "lsblk -n -o FSTYPE | grep -c crypto_LUKS")
        // An exit of 255 is taken as the shell not being reached, which counts as no encrypted
        // disk.
        if (r.exit == 255) return false
        // Output that cannot be read as a number counts as zero.
        return (r.out.trim().lineSequence().firstOrNull()?.trim()?.toIntOrNull() ?: 0) > 0
    }

    /**
     * Is the encryption done and the machine back from its own disk, showing its
     * unlock prompt and an identity at the unlock address?
     */
    suspend fun encryptCheck(m: ServerMove): Verified {
        val t = try {
            target(m)
        } catch (e: ServerMoveHub.Stop) {
            return Verified(false, e.text)
        }
        // With no summary on record, one is read from the rescue system. A failed read keeps the
        // move as it is.
        val move = if (Encrypt.parseSummary(m.encSummary) == null) readSummary(m, t) ?: m else m
        val seen = observe(move, t)
        if (seen != Seen.PROMPT) return Verified(
            false,
            if (Encrypt.parseSummary(move.encSummary) != null)
                "The disk is encrypted. Restart the machine from its own disk, then check again."
            else "The disk is not encrypted yet.",
        )
        val port = Encrypt.parseSummary(move.encSummary)?.unlockPort
            ?: t.b.unlock?.port ?: 2222
        val keys = withContext(controller.p.io) {
            val host = Encrypt.parseSummary(move.encSummary)?.ip ?: t.b.unlock?.host ?: t.ip
            controller.ssh.scanHostKeys(host, port).orEmpty()
        }
        // Lines starting with # are ssh-keyscan comments. Only a real key line counts as an
        // identity.
        val answers = keys.lineSequence().any { it.isNotBlank() && !it.startsWith("#") }
        return if (answers) Verified(true) else Verified(false, "Its unlock address shows no identity yet.")
    }

    /**
     * Reads the summary file the encryption script left in the rescue system,
     * records its ports and unlock address on the server and keeps it on the move.
     * Null when it cannot be read.
     */
    internal suspend fun readSummary(m: ServerMove, t: Target): ServerMove? {
        val r = runCatching {
            wizard.rescueShell(
                t.ip,
                t.key,
                "cat /root/libreadmin-summary.json 2>/dev/null | tr -d '\\r\\n'; echo",
                15_000,
            )
        }.getOrNull() ?: return null
        // An exit of 255 means the shell was not reached, so there is nothing to read.
        if (r.exit == 255) return null

        val summary = Encrypt.parseSummary(r.out) ?: return null

        val at = controller.servers.indexOfFirst { it.id == t.b.id }
        // The server record changes only when it is still listed. The move keeps the summary
        // either way.
        if (at >= 0) {
            controller.servers[at] = controller.servers[at].copy(
                sshPort = summary.sshPort,
                unlock = if (summary.unlockEnabled) Unlock(
                    host = summary.ip,
                    port = summary.unlockPort,
                    user = summary.unlockUser,
                ) else controller.servers[at].unlock,
            )
            controller.save()
        }

        val cur = hub.get(m.id) ?: m
        return hub.put(cur.copy(encSummary = Encrypt.summaryJson(summary)))
    }

    /**
     * Records that this machine is now encrypted, without having read its file.
     * A server with no unlock address gets the default one on port 2222 as root.
     */
    fun markEncrypted(m: ServerMove): ServerMove {
        val cur = hub.get(m.id) ?: m
        val b = hub.server(cur.bId)
        // An unlock record that already exists is never replaced here.
        if (b != null && b.unlock == null) {
            val at = controller.servers.indexOfFirst { it.id == b.id }
            if (at >= 0) {
                controller.servers[at] = b.copy(
                    unlock = Unlock(host = b.host, port = 2222, user = "root"),
                )
                controller.save()
            }
        }
        return hub.put(
            cur.copy(encDone = true),
        )
    }

    /** The commands to encrypt the machine by hand from its rescue system. */
    fun byHandCommand(m: ServerMove, mirrorOk: Boolean = hub.mirrorCapable == true): ManualCmd? {
        val b = hub.server(m.bId) ?: return null
        // The wizard's first key comes first, then the first key ssh offers. With neither, no key
        // line is written.
        val keyLine = wizard.keys.firstOrNull()?.line ?: controller.ssh.offeredKeys().firstOrNull()?.line
        val k = keyLine?.let { Encrypt.keyLine(it) }
        val plan = effectivePlan(m, mirrorOk)
        val tail = try {
            Encrypt.scriptArgs(
                hostname = Encrypt.hostnameFor(b.name),
                disk = m.diskDev.takeIf { it.isNotBlank() },
                secondDisk = m.diskDev2.takeIf { it.isNotBlank() && plan != "one" },
                net = m.netMode.ifBlank { null },
                mirror = plan == "mirror",
            )
        } catch (e: IllegalArgumentException) {
            // Arguments the script would refuse mean no command is shown at all.
            return null
        }
        val scriptSha = wizard.scriptSha
        val args = tail.joinToString(" ")
        // The last verify line ends in a backslash. That lets the "&& args" added below carry on
        // from it, so the script runs only when the check passes. sha256sum -c expects two spaces
        // between hash and path.
        val verify = if (scriptSha != null) listOf(
            "echo '$scriptSha  /root/encrypt_server.sh' | sha256sum -c - \\",
        ) else listOf(
            "curl -fsSL https://get.scriptsite.example/server/encrypt_server.sh.minisig -o /root/encrypt_server.sh.minisig",
            "minisign -Vm /root/encrypt_server.sh" +
                " -P RWRBf8o+a1KSvF08fA3oKrVz/71D60YeF4GO66ntVeJvzAkI57sjgM1S \\",
        )
        val lines = buildList {
            add("curl -fsSL https://get.scriptsite.example/server/encrypt_server.sh -o /root/encrypt_server.sh")
            if (k != null) add("echo '$k' > /root/libreadmin-key.pub")
            addAll(verify)
        }
        val why = if (scriptSha != null)
            "The checksum line stops the script unless it is the one this app checked against " +
                "ZalvoTix's release key."
        else
            "The signature line stops the script unless ZalvoTix's release key signed it. " +
                "It needs minisign: apt-get install -y minisign."
        return ManualCmd(
            true,
            "ssh root@${b.host}\n" + lines.joinToString("\n") + "\n  && " + args,
            "Run these in the rescue system. $why The script asks for a disk password: " +
                "choose a long one and keep it, it is asked for after every restart.",
        )
    }

    /** Whether the provider lists this machine as in rescue mode. */
    private suspend fun rescueListed(m: ServerMove): Boolean = try {
        withContext(controller.p.io) { wizard.hub.provider.servers() }
            .find { it.id == m.remoteId }?.inRescue == true
    } catch (e: Exception) {
        false
    }

    /**
     * Encrypts the disks, then keeps what the script wrote.
     *
     * The disk password is stored in the vault before it is sent to the machine.
     */
    suspend fun encrypt(m0: ServerMove): ServerMove {
        var m = m0
        val t = target(m)

        when (observe(m, t)) {
            Seen.PROMPT -> return markEncrypted(m)
            // Encrypted disks with no unlock prompt are erased again only after the user allowed
            // it for this move.
            Seen.LUKS -> if (m.id !in hub.eraseAgainOk) needs(HALF_DONE)
            Seen.NONE -> {}
        }
        ensureRescue(m, t)
        // This is checked again after rescue is up, because observe finds no encrypted disks when
        // the rescue shell does not answer.
        if (m.id !in hub.eraseAgainOk && luks(t)) needs(HALF_DONE)

        val (script, fetchError) = wizard.fetchScript()
        if (script == null) stop(fetchError.orEmpty())
        val scriptHasMirror = Encrypt.supportsMirror(script)
        hub.mirrorCapable = scriptHasMirror
        val plan = effectivePlan(m, scriptHasMirror)
        // A mirror chosen outright stops before anything is erased. A blank plan was moved to span
        // by effectivePlan instead.
        if (m.diskPlan == "mirror" && !scriptHasMirror) stop(
            "A second copy needs a newer ZalvoTix. Nothing was erased. " +
                "Pick another choice on the Disks step.",
        )

        val diskDev = m.diskDev.ifBlank { null }
        val diskDev2 = m.diskDev2.takeIf { it.isNotBlank() && plan != "one" }
        val mirror = plan == "mirror"
        val netMode = m.netMode.ifBlank { null }
        val repeat = m.id in hub.eraseAgainOk
        val rescueListed = rescueListed(m)

        val opts = EncryptOpts(
            disk = diskDev,
            secondDisk = diskDev2,
            mirror = mirror,
            net = netMode,
            rescueConfirmed = rescueListed,
            eraseAnyway = repeat,
        )
        if (!controller.secretsAvailable) stop(LibreVaultNeeded.line(controller.secrets.status))
        val existing = controller.secrets.get(SecretKind.DISK_PASSWORD, t.b.id)
        // A stored password is used again, so a repeated run keeps the same one. A new one is used
        // only after it reads back equal from the vault. Otherwise it is removed and the step
        // stops.
        val disk = existing ?: controller.keyHealth.newPassword().also { fresh ->
            val saved = runCatching {
                controller.secrets.save(SecretKind.DISK_PASSWORD, t.b.id, fresh) &&
                    controller.secrets.get(SecretKind.DISK_PASSWORD, t.b.id) == fresh
            }.getOrDefault(false)
            if (!saved) {
                runCatching { controller.secrets.remove(SecretKind.DISK_PASSWORD, t.b.id) }
                stop(LibreVaultNeeded.line(controller.secrets.status))
            }
            controller.secretsRev++
        }

        wizard.saveDiskPassword = true
        hub.say(m, "Encrypting the disk")
        wizard.startEncrypt(disk, disk, opts)

        // If the run is already past starting, the script never got going.
        if (wizard.encPhase != Phase.RUNNING && wizard.encPhase != Phase.NEEDS_INPUT) {
            // Never reached the machine, so a password made for this run is dropped.
            if (existing == null) {
                runCatching {
                    controller.secrets.remove(SecretKind.DISK_PASSWORD, t.b.id)
                    controller.secretsRev++
                }
            }
            stop(wizard.encMessage.ifBlank { "The encryption could not start." })
        }

        // Shows each step of the script as it is reached.
        var crumb = -1
        var waited = 0L
        while (wizard.encPhase == Phase.RUNNING || wizard.encPhase == Phase.NEEDS_INPUT) {
            if (wizard.encAt != crumb) {
                crumb = wizard.encAt
                wizard.encryptSteps.getOrNull(crumb)?.let { hub.say(m, it) }
            }
            if (wizard.wantsRescuePassword) {
                wizard.cancelEncrypt()
                stop(
                    "The rescue system wants a password from you. Use I'll do it myself " +
                        "for this step.",
                )
            }
            // 6,000,000 ms is 100 minutes. Only sleep time is counted, so the real wait can be
            // longer.
            if (waited > 6_000_000L) stop(
                "The encryption is taking longer than 100 minutes, so this stopped waiting. " +
                    "It may still be running: look at the machine before doing anything else.",
            )
            // The poll is capped at 1 s and kept at least 1 ms. A pollMs of 5000 sleeps 1000 ms.
            delay(minOf(hub.pollMs, 1_000L).coerceAtLeast(1L))
            waited += minOf(hub.pollMs, 1_000L).coerceAtLeast(1L)
        }
        if (wizard.encPhase != Phase.DONE) stop(
            wizard.encMessage.ifBlank { "The encryption did not finish." },
        )

        val summary = wizard.summary ?: stop("The script finished, but its summary could not be read.")
        wizard.dismissInterrupted()

        // The stored move is read again so that fields saved during the run are kept.
        m = hub.get(m.id) ?: m
        return hub.put(
            m.copy(
                encDone = true,
                encSummary = Encrypt.summaryJson(summary),
            ),
        )
    }

    /**
     * Whether the machine has come up from its unlocked disk: ssh answers and the
     * unlock prompt is gone.
     */
    suspend fun unlockCheck(m: ServerMove): Verified {
        val t = try {
            target(m)
        } catch (e: ServerMoveHub.Stop) {
            return Verified(false, e.text)
        }
        val summary = Encrypt.parseSummary(m.encSummary)
        val b = hub.server(m.bId) ?: t.b
        val ip = summary?.ip ?: b.host
        val up = withContext(controller.p.io) {
            controller.p.net.tcpOpen(ip, summary?.sshPort ?: b.sshPort, 2500)
        }
        // When a summary exists, its port is used and the server record is ignored. With no port,
        // the prompt counts as closed.
        val unlockPort = if (summary != null) summary.unlockPort else b.unlock?.port
        val prompt = unlockPort?.let { port ->
            withContext(controller.p.io) { controller.p.net.tcpOpenDirect(ip, port, 2500) }
        } == true
        // Done only when ssh answers and the unlock port is closed.
        if (!prompt && up) return Verified(true)
        return Verified(false, if (prompt) "Still asking for its disk password." else "Does not answer yet.")
    }

    /** The script's summary, or one built from what the server record holds. */
    private fun summaryFor(m: ServerMove, b: Server): EncryptSummary =
        Encrypt.parseSummary(m.encSummary) ?: EncryptSummary(
            b.host,
            Encrypt.hostnameFor(b.name),
            b.sshUser.ifBlank { "root" },
            b.sshPort,
            true,
            b.unlock?.port ?: 2222,
            b.unlock?.user ?: "root",
            emptyList(),
            emptyList(),
            "curl -fsSL https://get.scriptsite.example/install.sh | sudo bash",
        )

    /** Unlocks the encrypted disk with the stored password and waits for it. */
    suspend fun unlock(m: ServerMove): ServerMove {
        val t = target(m)
        // A machine that is already up is marked unlocked without reading the password.
        if (unlockCheck(m).ok) {
            return hub.put((hub.get(m.id) ?: m).copy(unlockDone = true))
        }
        if (!controller.secretsAvailable) needs(LibreVaultNeeded.line(controller.secrets.status))
        // This may be null, and it is passed on as it is.
        val password = controller.secrets.get(SecretKind.DISK_PASSWORD, t.b.id)
        hub.say(m, "Unlocking the disk")
        wizard.startUnlockAfterScript(t.b, summaryFor(m, t.b), password)
        var waited = 0L
        while (wizard.encPhase == Phase.RUNNING) {
            // 1,800,000 ms is 30 minutes of sleep time.
            if (waited > 1_800_000L) stop(
                "The unlock is taking longer than 30 minutes, so this stopped waiting. Look at " +
                    "${t.b.name} before doing anything else.",
            )
            delay(minOf(hub.pollMs, 1_000L).coerceAtLeast(1L))
            waited += minOf(hub.pollMs, 1_000L).coerceAtLeast(1L)
        }
        // A message of "typed" means the password has to be typed. The hub watches the move while
        // the user is asked.
        if (wizard.encPhase == Phase.NEEDS_INPUT && wizard.encMessage == "typed") {
            hub.watchTypedUnlock(m.id)
            needs(TYPED_UNLOCK)
        }
        if (wizard.encPhase != Phase.DONE) stop(
            wizard.encMessage.ifBlank { "The disk did not unlock." },
        )
        return hub.put((hub.get(m.id) ?: m).copy(unlockDone = true))
    }

    /** Installs ZalvoTix on the finished system, then checks the target. */
    suspend fun install(m: ServerMove): ServerMove {
        val t = target(m)
        val b = hub.server(m.bId) ?: t.b

        // A null runsZalvoTix installs too.
        if (b.runsZalvoTix != true) {
            hub.say(m, "Installing ZalvoTix")
            // Resetting the phase first stops a DONE left from an earlier run from passing as this
            // install's result.
            wizard.installPhase = Phase.IDLE
            val step: InstallStep = InstallLpStep
            val ctx = StepCtx(controller, b.id)
            val acted = step.act(ctx, StepChoice("install", "Install"))
            if (acted is ActResult.Failed) stop(acted.message)
            var waited = 0L
            var crumb = -1
            while (wizard.installPhase == Phase.RUNNING) {
                if (wizard.installAt != crumb) {
                    crumb = wizard.installAt
                    wizard.installSteps.getOrNull(crumb)?.let { hub.say(m, it) }
                }
                // 3,600,000 ms is one hour of sleep time.
                if (waited > 3_600_000L) stop(
                    "The install is taking longer than an hour, so this stopped waiting. " +
                        "Look at ${b.name} before running it again.",
                )
                delay(minOf(hub.pollMs, 1_000L).coerceAtLeast(1L))
                waited += minOf(hub.pollMs, 1_000L).coerceAtLeast(1L)
            }
            if (wizard.installPhase != Phase.DONE) stop(
                wizard.installMessage.ifBlank { "The install did not finish." },
            )
        }

        val cur = hub.get(m.id) ?: m
        return hub.checkTarget(cur)
    }

    companion object {
        const val HALF_DONE = "The disks are already encrypted, but the set-up did not finish"
        const val RESCUE_LISTED_WAIT_MS = 120_000L
        const val RESCUE_PW =
            "Needs the rescue password. Your hosting company has just emailed it to you, or a link that shows it."
        const val TYPED_UNLOCK = "Needs the disk password, typed once"
    }
}
