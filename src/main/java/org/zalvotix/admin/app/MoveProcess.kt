/*
 * Defines the fixed, ordered list of steps that carry one server move from preparing the new
 * server, through copying and switching, to confirming it. Each step is an inner class that shares
 * the ServerMoveHub for server lookups, storage and the actual work. A caller either picks a step
 * by id or walks the steps in order, calling applies, done, run, check and markDone on a
 * ServerMove value. Steps record progress with their own flag on the move, by raising its stage
 * number, or both. Most done tests also accept a higher stage, so later progress marks earlier
 * steps finished.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.install.Verified
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.model.plural

/**
 * The server move as an ordered set of [MoveStep]s.
 */
class MoveProcess(private val hub: ServerMoveHub) {

    // Set before the steps are built: their constructors read it.
    private val prepareGroup = "Prepare the new server"

    /**
     * This order is the run order. It is also the order of the sections in groups, because groupBy
     * keeps both keys and members in first-seen order. For example, Verify is listed right after
     * the Switch steps, so the Confirm section holds Verify, ServerId, Cleanup and Finish, in that
     * order. Target and Make pass the same literal text that prepareGroup holds, so they land in
     * that section too.
     */
    val steps: List<MoveStep> = listOf(
        Make(), Rescue(), Disks(), Network(), EncryptDisk(), UnlockDisk(), InstallPaired(),
        Target(), Addresses(), Room(),
        Live(), Ready(), Final(), Apply(),
        Dns(), Devices(), Certs(), Verify(),
        ServerId(),
        Cleanup(), Finish(),
    )

    /** Steps grouped into their section, in order. */
    val groups: List<Pair<String, List<MoveStep>>> =
        steps.groupBy { it.group }.toList()

    /**
     * Returns the first step whose id matches, or null when none does.
     */
    fun step(id: String): MoveStep? = steps.firstOrNull { it.id == id }

    // ── steps ───────────────────────────────────────────────────────────

    private inner class Target : MoveStep(hub, "target", "ZalvoTix on the new server",
        "Prepare the new server") {
        override val doing = MoveStage.SETUP.doing
        override val endsStage = 2
        override val rerunnable = true
        override val does =
            "Checks ZalvoTix on the new server is ready to receive a move."
        override val oneWay = false
        override fun applies(m: ServerMove) = !m.rented

        override fun done(m: ServerMove) = m.stage >= 2
        /**
         * Only for moves onto a machine that is not rented; InstallPaired covers rented ones.
         * Between them, exactly one applies to any move, and both end at stage 2.
         */
        override suspend fun run(m: ServerMove): ServerMove = hub.checkTarget(m)
        /**
         * Succeeds only while the new server is still known to the hub and its status call returns
         * something. A null status is treated as no answer.
         */
        override suspend fun check(m: ServerMove): Verified {
            val own = hub.server(m.bId)
                ?: return Verified(false, "The new server is not in the app any more.")
            return if (hub.status(own) != null) Verified(true)
            else Verified(false, "ZalvoTix on ${own.name} did not answer.")
        }
        /**
         * Raising the stage to 2 also satisfies the done test of this step and of InstallPaired.
         */
        override suspend fun markDone(m: ServerMove) = hub.bump(m, 2)
    }

    /** Rented machines only: installs ZalvoTix on the machine and
     *  checks that it answers. */
    private inner class InstallPaired : MoveStep(hub, "install", "ZalvoTix installed and paired",
        prepareGroup) {
        override val doing = MoveStage.SETUP.doing
        override val endsStage = 2
        override val rerunnable = true
        override val observes = true
        override val does =
            "Installs ZalvoTix on the machine and checks this app can run its commands, so it is ready to receive a move."
        override val oneWay = false
        override fun applies(m: ServerMove) = m.rented

        override fun done(m: ServerMove) = m.stage >= 2
        /**
         * Installing goes through the RentedPrep helper rather than the hub directly; the check
         * that follows is the same one Target uses.
         */
        override suspend fun run(m: ServerMove): ServerMove = prep.install(m)
        override suspend fun check(m: ServerMove): Verified {
            val own = hub.server(m.bId)
                ?: return Verified(false, "The new server is not in the app any more.")
            return if (hub.status(own) != null) Verified(true)
            else Verified(false, "ZalvoTix on ${own.name} did not answer.")
        }
        override suspend fun markDone(m: ServerMove) = hub.bump(m, 2)
    }

    /** Orders the new server, encrypted and set up. */
    private inner class Make : MoveStep(hub, "make", "New server made and encrypted",
        "Prepare the new server") {
        override val doing = MoveStage.MAKE.doing
        override val endsStage = 1
        override val does = "Orders, encrypts and sets up the new server."
        override fun applies(m: ServerMove) = m.newServer

        /**
         * Done from stage 1 on. Raising the move to stage 1 also makes Rescue, Disks, Network,
         * EncryptDisk and UnlockDisk report done through their own stage tests.
         */
        override fun done(m: ServerMove) = m.stage >= 1
        override suspend fun run(m: ServerMove): ServerMove = hub.make(m)
        override suspend fun markDone(m: ServerMove) = hub.bump(m, 1)
    }

    /** Rented machines only: boot the hosting company's rescue system. */
    private inner class Rescue : MoveStep(hub, "rescue", "Rescue mode", prepareGroup) {
        override val erases = true
        override val does =
            "Starts the hosting company's rescue system on the machine, so its disks can be set up. Nothing on its disks changes yet."
        override val observes = true
        override val oneWay = false
        override fun applies(m: ServerMove) = m.rented

        /**
         * Also counts as done once the disk is encrypted or stage 1 is reached, so the rescue step
         * is not offered again after encryption.
         */
        override fun done(m: ServerMove) = m.rescueDone || m.encDone || m.stage >= 1
        override fun confirmText(m: ServerMove) =
            "${nameOf(m)} is erased and encrypted. Everything on it is lost."
        override suspend fun run(m: ServerMove) = prep.rescue(m)
        override suspend fun check(m: ServerMove) = prep.rescueCheck(m)
        /**
         * Re-reads the stored move by id before setting rescueDone, so fields stored since the
         * caller got its copy are kept. It uses the passed move only when the hub has none.
         */
        override suspend fun markDone(m: ServerMove): ServerMove {
            val cur = hub.get(m.id) ?: m
            return hub.put(cur.copy(rescueDone = true))
        }
        override fun resultLine(m: ServerMove) =
            if (m.rescueDone) "The rescue system answers" else ""
        /**
         * Offers no command while the new server has no host. Otherwise it gives an ssh login as
         * root to that host, and the text tells the user to start rescue mode in the panel first.
         */
        override fun manualCmd(m: ServerMove) =
            if (addr(m).isBlank()) null else ManualCmd(true, "ssh root@${addr(m)}",
                "Start rescue mode in your hosting company's panel, with this app's SSH key. Then check.")
    }

    /** Rented machines only: read which disks the rescue system sees. */
    private inner class Disks : MoveStep(hub, "disks", "Disks found", prepareGroup) {
        override val erases = true
        override val observes = false
        override val does =
            "Looks at the disks the rescue system sees and settles which to use. It only reads."
        override fun applies(m: ServerMove) = m.rented

        override fun done(m: ServerMove) = m.disksDone || m.encDone || m.stage >= 1
        override fun confirmText(m: ServerMove) =
            "${nameOf(m)} is erased and encrypted. Everything on it is lost."
        /**
         * Stores whatever prep.disks returns, with disksDone set on top.
         */
        override suspend fun run(m: ServerMove): ServerMove =
            hub.put(prep.disks(m).copy(disksDone = true))
        override suspend fun check(m: ServerMove): Verified = try {
            // Repeats the same read. Only a ServerMoveHub.Stop becomes a failed result carrying
            // its text; any other exception passes through.
            prep.disks(m); Verified(true)
        } catch (stop: ServerMoveHub.Stop) { Verified(false, stop.text) }
        override suspend fun markDone(m: ServerMove): ServerMove {
            val cur = hub.get(m.id) ?: m
            return hub.put(cur.copy(disksDone = true))
        }
        override fun resultLine(m: ServerMove) = m.diskLine
        override val oneWay = false
    }

    /** Rented machines only: read how the rescue system got its address,
     *  so the encrypted system keeps the same way. */
    private inner class Network : MoveStep(hub, "network", "Network", prepareGroup) {
        override val erases = true
        override val does =
            "Reads how the rescue system got its address, so the encrypted system keeps the same way. It only reads."
        override fun applies(m: ServerMove) = m.rented

        override fun done(m: ServerMove) = m.netDone || m.encDone || m.stage >= 1
        override fun confirmText(m: ServerMove) =
            "${nameOf(m)} is erased and encrypted. Everything on it is lost."
        /**
         * Stores the network reading from prep.network with netDone set, so resultLine can show
         * netLine afterwards.
         */
        override suspend fun run(m: ServerMove): ServerMove =
            hub.put(prep.network(m).copy(netDone = true))
        override suspend fun check(m: ServerMove): Verified = try {
            // Like Disks, this turns a Stop from the network read into a failed result with its
            // text.
            prep.network(m); Verified(true)
        } catch (stop: ServerMoveHub.Stop) { Verified(false, stop.text) }
        override suspend fun markDone(m: ServerMove): ServerMove {
            val cur = hub.get(m.id) ?: m
            return hub.put(cur.copy(netDone = true))
        }
        override fun resultLine(m: ServerMove) = m.netLine
        override val oneWay = false
    }

    /** Rented machines only: erase the machine and put an encrypted
     *  Debian on it. Everything on its disks is lost. */
    private inner class EncryptDisk : MoveStep(hub, "encrypt", "Encrypt the disk", prepareGroup) {
        override val destructive = true
        override val erases = true
        override val observes = true
        override fun confirmText(m: ServerMove) =
            "${nameOf(m)} is erased and encrypted. Everything on it is lost."
        override val does =
            "Erases the machine and puts an encrypted Debian on it with ZalvoTix's signed script. Everything on its disks is lost."
        override fun applies(m: ServerMove) = m.rented

        /**
         * Done once encDone is set or the stage reaches 1.
         */
        override fun done(m: ServerMove) = m.encDone || m.stage >= 1
        override suspend fun run(m: ServerMove): ServerMove = prep.encrypt(m)
        override suspend fun check(m: ServerMove): Verified = prep.encryptCheck(m)
        /**
         * Marking done goes through RentedPrep instead of a plain flag copy here.
         */
        override suspend fun markDone(m: ServerMove): ServerMove = prep.markEncrypted(m)
        override fun resultLine(m: ServerMove) =
            if (m.encDone) "Encrypted. The disk password is kept in LibreVault" else ""
        override fun manualCmd(m: ServerMove) = prep.byHandCommand(m)
    }

    /** Rented machines only: start from the encrypted disk and unlock it
     *  with the disk password kept in LibreVault. */
    private inner class UnlockDisk : MoveStep(hub, "unlock", "Unlock address and disk password",
        prepareGroup) {
        override val does =
            "Starts the machine from its encrypted disk, checks its identity against what the script printed, and unlocks it with the disk password kept in LibreVault."
        override val observes = true
        override val endsStage = 1
        override fun applies(m: ServerMove) = m.rented

        /**
         * Done once unlockDone is set or the stage reaches 1. This step ends stage 1, which closes
         * the whole rented preparation.
         */
        override fun done(m: ServerMove) = m.unlockDone || m.stage >= 1
        override suspend fun run(m: ServerMove): ServerMove = prep.unlock(m)
        override suspend fun check(m: ServerMove): Verified = prep.unlockCheck(m)
        override suspend fun markDone(m: ServerMove): ServerMove {
            val cur = hub.get(m.id) ?: m
            return hub.put(cur.copy(unlockDone = true))
        }
        override fun resultLine(m: ServerMove) = if (m.unlockDone) "Kept in LibreVault" else ""
        override val oneWay = false
    }

    /**
     * Falls back to a generic name, or to an empty host, when the new server is no longer known.
     * Rescue's manualCmd reads an empty host as no command.
     */
    private fun nameOf(m: ServerMove) = hub.server(m.bId)?.name ?: "The new server"
    private fun addr(m: ServerMove) = hub.server(m.bId)?.host ?: ""

    /** "ssh user@host" as a runnable command block — sudo added for
     *  accounts other than root. */
    private fun cmdOn(s: Server?, line: String): String? {
        // Without a server there is no command; the Dns and Verify manualCmd methods then return
        // null.
        s ?: return null
        // A blank SSH user logs in as root.
        val user = s.sshUser.ifBlank { "root" }
        val host = hub.hostOf(s)
        // sudo is added only for a named non-root account. A blank user is run as root. For
        // example, sshUser "admin" on host h with "zalvotix move verify" gives "ssh admin@h"
        // then "sudo zalvotix move verify".
        val sudo = if (s.sshUser != "root" && s.sshUser.isNotBlank()) "sudo " else ""
        return "ssh $user@$host\n$sudo$line"
    }

    private inner class ServerId : MoveStep(hub, "serverid", "Server ID carried",
        "Confirm") {
        override val does =
            "The new server keeps the old one's own ID, so every app still knows which server it is."
        override val oneWay = false
        override val rerunnable = false
        /**
         * Shown until the move is verified, and afterwards only if the server ID was seen. For
         * example, a verified move with serverIdSeen false hides this step.
         */
        override fun applies(m: ServerMove) = !m.verified || m.serverIdSeen

        /**
         * Done only when all three hold: verified, ID seen and ID matching.
         */
        override fun done(m: ServerMove) = m.verified && m.serverIdSeen && m.serverIdOk
        override fun resultLine(m: ServerMove) = m.serverIdLine
        /**
         * Running changes nothing and returns the move as given; the step only reports what
         * verification recorded.
         */
        override suspend fun run(m: ServerMove): ServerMove = m
    }

    /**
     * This is a getter with no stored field, so it reads hub.prep on every use. That is why its
     * place after steps causes no problem while the steps are built.
     */
    private val prep: RentedPrep get() = hub.prep

    private inner class Dns : MoveStep(hub, "dns", "Web addresses", "Switch") {
        override val doing = MoveStage.SWITCH.doing
        override val does =
            "Points your web addresses at the new server, keeping what they said before so Move back can put them right."
        override val oneWay = false

        /** Still open while addresses wait to be changed by hand, or until stage 6. */
        override fun unfinished(m: ServerMove) = m.dnsManual.isNotEmpty() || m.stage < 6
        /**
         * Done from stage 5 on, while unfinished stays true until stage 6 or while any address
         * still needs changing by hand. The step can therefore show as done and still open.
         */
        override fun done(m: ServerMove) = m.dnsDone || m.stage >= 5
        override suspend fun run(m: ServerMove): ServerMove = hub.switchAddresses(m)
        override fun manualCmd(m: ServerMove): ManualCmd? {
            // Offers the dns-plan command over ssh on the new server, with sudo for a named
            // non-root account, as built by cmdOn.
            val cmd = cmdOn(hub.server(m.bId), "zalvotix move dns-plan") ?: return null
            return ManualCmd(true, cmd)
        }
        override suspend fun check(m: ServerMove): Verified {
            val own = hub.server(m.bId)
                ?: return Verified(false, "The new server is not in the app any more.")
            // A null count from the hub is a failure in its own right. Zero left passes; any other
            // number fails with that count in the text.
            val left = hub.dnsLeft(own) ?: return Verified(false,
                "The new server did not say which addresses are left."
            )
            return if (left == 0) Verified(true)
            else Verified(false, "${left.plural("web address")} still point at the old server.")
        }
        override suspend fun markDone(m: ServerMove): ServerMove {
            // Re-reads the stored move and sets dnsDone, without touching the stage.
            val cur = hub.get(m.id) ?: m
            return hub.put(cur.copy(dnsDone = true))
        }
        /**
         * Empty when no address waits for a manual change; otherwise it gives the number of such
         * addresses.
         */
        override fun resultLine(m: ServerMove) =
            if (m.dnsManual.isNotEmpty()) "${m.dnsManual.size} to change by hand" else ""
    }

    private inner class Devices : MoveStep(hub, "devices", "Devices and VPN", "Switch") {
        override val does =
            "Points your devices and VPN at the new server, and gives it the server's name here."
        /**
         * Both devicesDone and entriesSwapped must be set, unless the move is already at stage 5
         * or beyond.
         */
        override fun done(m: ServerMove) =
            (m.devicesDone && m.entriesSwapped) || m.stage >= 5
        override suspend fun run(m: ServerMove): ServerMove = hub.switchDevicesAndNames(m)
    }

    private inner class Certs : MoveStep(hub, "certs", "Certificates", "Switch") {
        override val endsStage = 5
        override val rerunnable = true
        override val does =
            "Lets the new server ask for its certificates once every name points at it."
        override val oneWay = false

        override fun done(m: ServerMove) = m.certsDone || m.stage >= 5
        override suspend fun run(m: ServerMove): ServerMove = hub.releaseCerts(m)
        /**
         * Sets certsDone, then raises the stage to 5. That also marks Dns and Devices done through
         * their stage tests.
         */
        override suspend fun markDone(m: ServerMove): ServerMove {
            val cur = hub.get(m.id) ?: m
            return hub.bump(hub.put(cur.copy(certsDone = true)), 5)
        }
    }

    /** Final gate: every app, sign-in, address and key, checked on the
     *  new server itself. */
    private inner class Verify : MoveStep(hub, "verify", "Everything checked", "Confirm") {
        override val endsStage = 6
        override val doing = MoveStage.CHECK.doing
        override val rerunnable = true
        override val does = "Asks the new server to check every app, sign-in, address and key."
        override val oneWay = false

        override fun done(m: ServerMove) = m.verified || m.stage >= 6
        override suspend fun run(m: ServerMove): ServerMove = hub.verify(m)
        override fun manualCmd(m: ServerMove): ManualCmd? {
            // Offers the verify command over ssh on the new server, in the same form as the Dns
            // command.
            val cmd = cmdOn(hub.server(m.bId), "zalvotix move verify") ?: return null
            return ManualCmd(true, cmd)
        }
        /**
         * Runs the full verification again and throws away the move it returns. Only a Stop counts
         * as failure, and its text becomes the message.
         */
        override suspend fun check(m: ServerMove): Verified = try {
            hub.verify(m); Verified(true)
        } catch (stop: ServerMoveHub.Stop) {
            Verified(false, stop.text)
        }
        /**
         * Stage 6 also ends Dns's unfinished state and makes this step report done.
         */
        override suspend fun markDone(m: ServerMove): ServerMove = hub.bump(m, 6)
    }

    /** First copy, while the old server keeps running. */
    private inner class Live : MoveStep(hub, "live", "First copy (your server stays on)",
        "Move") {
        override val endsStage = 3
        override val does = "Copies every app to the new server while yours keeps running. Nothing is offline."

        override fun done(m: ServerMove) = m.liveDone || m.stage >= 3
        override suspend fun run(m: ServerMove): ServerMove = hub.copyLive(m)
        override suspend fun check(m: ServerMove): Verified {
            val a = hub.server(m.aId)
                ?: return Verified(false, "The old server is not in the app any more.")
            val phase = hub.status(a)?.phase
            // A final-copied phase is accepted too, since the final copy comes after the first. A
            // missing status gives a null phase, which fails.
            return if (phase == "live-copied" || phase == "final-copied")
                Verified(true)
            else Verified(false, "The old server does not say the first copy finished.")
        }
        override suspend fun markDone(m: ServerMove): ServerMove {
            val cur = hub.get(m.id) ?: m
            // Sets liveDone and raises the stage to 3, which also marks Target, InstallPaired,
            // Addresses and Room done.
            return hub.bump(hub.put(cur.copy(liveDone = true)), 3)
        }
        override fun resultLine(m: ServerMove) =
            if (m.appsDone > 0) "${m.appsDone} apps copied" else ""
    }

    /** Restore onto the new server without starting the apps. */
    private inner class Ready : MoveStep(hub, "ready", "Getting the new server ready (your server stays on)",
        "Move") {
        override val rerunnable = true
        override val does =
            "Restores every app on the new server from the first copy without starting it. Anything that could go wrong shows now, while your server is still running."
        override val oneWay = false

        /**
         * Also done once the final copy has started. That keeps Ready from being offered again
         * after the apps are stopped.
         */
        override fun done(m: ServerMove) = m.prepared || m.finalStarted || m.stage >= 4
        override suspend fun run(m: ServerMove): ServerMove = hub.makeReady(m)
        override fun resultLine(m: ServerMove) = m.preparedLine
    }

    /**
     * Stop the apps and copy only what changed since the first copy. From
     * here until the apps start on the new server, they are offline.
     */
    private inner class Final : MoveStep(hub, "final", "Final copy (apps are stopped)",
        "Move") {
        override val doing = MoveStage.FINAL.doing
        override val destructive = true
        override val does =
            "Stops your apps and copies only what changed since the first copy. From here until your apps start on the new server, they are offline."

        override fun done(m: ServerMove) = m.finalDone || m.stage >= 4
        override suspend fun run(m: ServerMove): ServerMove = hub.copyFinal(m)
        override suspend fun check(m: ServerMove): Verified {
            val a = hub.server(m.aId)
                ?: return Verified(false, "The old server is not in the app any more.")
            val phase = hub.status(a)?.phase
            // Only final-copied passes here; live-copied means the apps were never stopped for the
            // last copy.
            return if (phase == "final-copied")
                Verified(true)
            else Verified(false, "The old server does not say the final copy finished.")
        }
        override suspend fun markDone(m: ServerMove): ServerMove {
            val cur = hub.get(m.id) ?: m
            // Sets finalStarted together with finalDone, and Ready's done test reads finalStarted.
            return hub.put(cur.copy(finalDone = true, finalStarted = true))
        }
    }

    /** Bring the final copy into each app on the new server and start it. */
    private inner class Apply : MoveStep(hub, "apply", "Starting your apps on the new server", "Move") {
        override val does = "Brings the final copy into each app on the new server and starts it."
        override val destructive = true
        override val endsStage = 4

        override fun done(m: ServerMove) = m.applied || m.stage >= 4
        override suspend fun run(m: ServerMove): ServerMove = hub.restoreApply(m)
        override suspend fun check(m: ServerMove): Verified {
            val b = hub.server(m.bId)
                ?: return Verified(false, "The new server is not in the app any more.")
            // Looks at the new server's phase, not the old one's, and requires exactly "applied".
            return if (hub.status(b)?.phase == "applied") Verified(true)
            else Verified(false, "The new server does not say the restore finished.")
        }
        override suspend fun markDone(m: ServerMove): ServerMove {
            val cur = hub.get(m.id) ?: m
            // Sets applied and raises the stage to 4, which also makes Ready and Final report
            // done.
            return hub.bump(hub.put(cur.copy(applied = true)), 4)
        }
        override fun resultLine(m: ServerMove) =
            if (m.appsDone > 0) "${m.appsDone} apps restored" else ""
    }

    /** Looks at how each web address will be switched, before anything
     *  is copied. */
    private inner class Addresses : MoveStep(hub, "addresses", "Web addresses looked at", prepareGroup) {
        override val does =
            "Looks at how each web address will be switched, before anything is copied, and says what is worth doing first."
        override val oneWay = false
        override val rerunnable = true
        /**
         * Also done once the first copy has finished or the stage reaches 3, even if the addresses
         * were never looked at.
         */
        override fun done(m: ServerMove) = m.addressesChecked || m.stage >= 3 || m.liveDone
        override suspend fun run(m: ServerMove): ServerMove = hub.checkAddresses(m)
        override fun resultLine(m: ServerMove) = m.addressesLine
    }

    /** A one-time key on the old server and a receiving account on the
     *  new one, with a check that the new disk has room. */
    private inner class Room : MoveStep(hub, "room", "Room checked", "Move") {
        override val doing = MoveStage.COPY.doing
        override val does =
            "Makes a one-time key on the old server and a receiving account on the new one, and checks the new disk has room."
        /**
         * Done once the move holds a non-blank receive value, or from stage 3 on.
         */
        override fun done(m: ServerMove) = m.receive.isNotBlank() || m.stage >= 3
        override suspend fun run(m: ServerMove): ServerMove = hub.prepareReceive(m)
    }

    /** The end of a move. */
    private inner class Cleanup : MoveStep(hub, "cleanup", "Clean up after the move", "Confirm") {
        override val does =
            "Removes the temporary receiving account and the move's copy on the new server. Nothing on the old server changes."
        override val destructive = true
        override val asksFirst = true
        override fun confirmText(m: ServerMove) =
            "The temporary receiving account on ${hub.server(m.bId)?.name ?: "the new server"} is removed. The old server is not touched."
        /**
         * Done when the move is marked cleaned, or when the move's state is already "done".
         */
        override fun done(m: ServerMove) = m.cleaned || m.state == "done"

        override suspend fun run(m: ServerMove): ServerMove = hub.cleanupReceive(m)
    }

    /** Old server kept for the hub's keep days, in case of a move back. */
    private inner class Finish : MoveStep(hub, "finish", "Old server kept ${hub.keepDays} days", "Confirm") {
        override fun done(m: ServerMove) = m.state == "done"
        /**
         * Both the title and this text read hub.keepDays once, when MoveProcess builds its steps;
         * a later change to it does not show here.
         */
        override val does = "Keeps the old server for ${hub.keepDays} days, in case you want to move back."

        override suspend fun run(m: ServerMove): ServerMove {
            // The result of hub.finish is not used. The stored move is re-read instead, and the
            // passed move is kept when the hub has none.
            hub.finish(m)
            return hub.get(m.id) ?: m
        }
    }
}
