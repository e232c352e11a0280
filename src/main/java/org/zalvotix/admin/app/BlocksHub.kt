package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.withContext
import org.zalvotix.admin.caps.BlockEngine
import org.zalvotix.admin.caps.BlockMethod
import org.zalvotix.admin.caps.BlockRequest
import org.zalvotix.admin.caps.Capabilities
import org.zalvotix.admin.caps.FoundBlock
import org.zalvotix.admin.caps.SudoState
import org.zalvotix.admin.health.Block
import org.zalvotix.admin.health.BlockDuration
import org.zalvotix.admin.health.BlockGuard
import org.zalvotix.admin.health.BlockList
import org.zalvotix.admin.health.BlockState
import org.zalvotix.admin.health.Blocks
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.health.ManualBlock
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.status.SshMode

/**
 * Addresses a managed server is blocking, and the way to lift them.
 */
class BlocksHub(val c: Controller) {

    /** Per-server lists and the things you did most recently. */
    val lists = mutableStateMapOf<String, BlockList>()
    val shown = mutableStateMapOf<String, List<Block>>()
    val errors = mutableStateMapOf<String, String>()
    val busy = mutableStateMapOf<String, Boolean>()
    val result = mutableStateMapOf<String, String>()

    /**
     * Entries this app put there, per server, whatever the method behind
     * them. Empty means the server was checked and holds nothing; absent
     * means it was not, which is a different fact.
     */
    val found = mutableStateMapOf<String, List<FoundBlock>>()

    /**
     * The method each ZalvoTix server reported, learned from it rather
     * than guessed.
     */
    private val lpMethod = mutableStateMapOf<String, BlockMethod>()

    /** The open address form, one server at a time. */
    var formFor by mutableStateOf<String?>(null)
    var formAddress by mutableStateOf("")

    var failedFor by mutableStateOf<String?>(null)

    /** Opens the failed-logins list of server [id]; null closes it. */
    @JvmName("setFailedForRow")
    fun setFailedFor(id: String?) { failedFor = id }

    /** What has been said about a missing block, once. */
    private val told = HashSet<String>()

    /** Servers being reconciled right now, so one cannot run twice at once. */
    private val reconciling = HashSet<String>()

    /**
     * Every address worth treating as the one in front of the app: the one
     * a server sees it as, and the addresses of its VPN peers.
     */
    private fun known(s: Server, seenAs: String?): List<String> {
        val inVpn = c.settings.vpnDevices.flatMap { d -> d.peers.map { it.address.substringBefore('/') } }
        return listOfNotNull(seenAs) + inVpn
    }

    /**
     * The method a server would be blocked with, or null when it would not
     * be blocked at all.
     */
    fun method(s: Server): BlockMethod? {
        val caps = c.caps.of(s)
        if (caps == null) {
            // Unchecked yet. A server known to run ZalvoTix blocks the way
            // it reported, or its own way until it has been asked.
            return if (c.caps.isLp(s)) lpMethod[s.id] ?: BlockMethod.ZALVOTIX else null
        }
        // ZalvoTix blocking wins over any other method the server offers.
        if (caps.lpBlocks) return BlockMethod.ZALVOTIX
        if (!caps.canAct) return null
        return caps.blockMethods().firstOrNull()
    }

    fun canBlock(s: Server) = c.hasSsh(s) && method(s) != null

    /** What a server blocks with, for the row it is on. */
    fun blocksWith(s: Server): String? {
        val m = method(s) ?: return null
        // A ZalvoTix server says which way it blocks once it has been
        // asked.
        val method = lpMethod[s.id]?.takeIf { m == BlockMethod.ZALVOTIX } ?: m
        return "Blocks with: ${method.title}"
    }

    /** Whether a restart leaves the block in place. */
    fun comesBack(s: Server): String? {
        val m = method(s) ?: return null
        // Null while the server's capabilities are unchecked.
        val caps = c.caps.of(s) ?: return null
        val method = lpMethod[s.id]?.takeIf { m == BlockMethod.ZALVOTIX } ?: m
        return "Comes back after a restart: " + if (BlockEngine.comesBack(method, caps)) "Yes" else "Re-applied by the app"
    }

    suspend fun load(s: Server) {
        busy[s.id] = true
        errors.remove(s.id)
        try {
            val caps = c.caps.of(s)
            // Unchecked servers take the ZalvoTix path.
            if (caps != null && caps.basic) loadPlain(s, caps) else loadLp(s)
            lookForMine(s)
        } finally {
            busy.remove(s.id)
        }
    }

    /** A server with ZalvoTix is asked through its own command line. */
    private suspend fun loadLp(s: Server) {
        val r = c.health.lp(s, "crowdsec", "decisions", "--json", timeoutSec = 50)
        // The address the server sees the app coming from, to order the
        // rows by.
        val client = withContext(c.p.io) {
            c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s", "echo \"\$SSH_CLIENT\"\n", 15_000))
        }.out
        val mine = Blocks.parse(r.out)
        // No ZalvoTix is checked before the SSH exit, because it can come with any exit code.
        when {
            "lp-no-cli" in r.out -> errors[s.id] = "ZalvoTix isn't on ${s.name}."
            // 255 is the exit ssh itself uses when the connection fails.
            r.exit == 255 -> errors[s.id] = "Couldn't reach ${s.name} over SSH."
            // Exit 3 means no CrowdSec; any other unreadable output is taken as an older
            // ZalvoTix.
            mine == null -> errors[s.id] = if (r.exit == 3) "CrowdSec isn't installed on ${s.name}." else "Needs ZalvoTix 0.10.59 to list the blocked addresses."
            else -> {
                lists[s.id] = mine
                // Addresses matching one of your own blocks are left out here; they are shown
                // among your blocks instead.
                shown[s.id] = Blocks.order(mine.blocks.filter { b -> c.settings.manualBlocks.none { sameAddress(it.address, b.address) } }, known(s, Blocks.clientIp(client)))
            }
        }
        // A ZalvoTix server also says which way it blocks.
        if (c.caps.isLp(s)) {
            val m = c.health.lp(s, "security", "block-method", "--json", timeoutSec = 30)
            Blocks.parseMethod(m.out)?.let { lpMethod[s.id] = it }
        }
    }

    /** A server without ZalvoTix is read with cscli directly. */
    private suspend fun loadPlain(s: Server, caps: Capabilities) {
        // The address the server sees the app coming from.
        val client = c.caps.run(s, "echo \"\$SSH_CLIENT\"\n", timeoutSec = 15).out
        if (!caps.crowdsec) {
            // Without CrowdSec there is nothing to list: no list, and an empty row set.
            lists.remove(s.id)
            shown[s.id] = emptyList()
            return
        }
        // CrowdSec's own list of decisions.
        val r = c.caps.run(s, """
            |PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
            |if [ "$(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
            |${'$'}S cscli decisions list -o json 2>/dev/null
            |""".trimMargin(), timeoutSec = 40)
        val mine = Blocks.parseCscli(r.out, c.p.now())
        if (mine != null) {
            lists[s.id] = mine
            // Matched by id here, so entries without an id are always shown.
            shown[s.id] = Blocks.order(mine.blocks.filter { b -> b.id.isEmpty() || c.settings.manualBlocks.none { it.id == b.id } }, known(s, Blocks.clientIp(client)))
        } else if (r.exit == 255) {
            errors[s.id] = "Couldn't reach ${s.name} over SSH."
        }
    }

    /**
     * What this app put on the server, whichever tool holds it.
     */
    suspend fun lookForMine(s: Server) {
        val caps = c.caps.of(s)
        if (caps == null || !caps.basic) {
            // Not a basic server: ZalvoTix lists the blocks it holds.
            if (caps == null || caps.lpBlocks) {
                val r = c.health.lp(s, "security", "blocks", "--json", timeoutSec = 30)
                // Unreadable output leaves found as it was, so present() keeps answering null
                // rather than false.
                Blocks.parseMine(r.out)?.let { found[s.id] = it }
            }
            return
        }
        // A server the app can't act on holds nothing of its own, unless
        // its sudo is still unknown.
        if (!caps.canAct && c.caps.of(s)?.sudo != SudoState.UNKNOWN) {
            found[s.id] = emptyList()
            return
        }
        val r = c.caps.run(s, BlockEngine.listScript(), timeoutSec = 40)
        // Without the closing marker the output is taken as cut short, and found keeps what it
        // had, absent included.
        if (r.exit == 255 || "@@end" !in r.out) return
        found[s.id] = BlockEngine.parseList(r.out)
    }

    fun show(s: Server) {
        // Opening a server's blocks clears its previous result message.
        open = s.id
        result.remove(s.id)
    }

    fun close() {
        open = null
    }

    var open by mutableStateOf<String?>(null)

    // --- Blocks you have made -----------------------------------------

    fun mineFor(s: Server): List<ManualBlock> =
        c.settings.manualBlocks.filter { it.appliesTo(s.id) && it.active(c.p.now()) }
            .sortedByDescending { it.createdAt }

    private fun modeKey(s: Server) = "${s.id}:blocks"

    fun mode(s: Server): StepMode {
        // The mode set for blocks on this server wins over the server's
        // general one; AUTO when neither is set.
        val remembered = c.settings.stepModes[modeKey(s)]
        // A stored name that matches no StepMode falls through to the server's general mode.
        if (remembered != null) StepMode.values().firstOrNull { it.name == remembered }?.let { return it }
        val stated = c.settings.stepModes["${s.id}:*"]
        return stated?.let { name -> StepMode.values().firstOrNull { it.name == name } } ?: StepMode.AUTO
    }

    fun setMode(s: Server, m: StepMode) {
        c.updateSettings(c.settings.copy(stepModes = c.settings.stepModes + (modeKey(s) to m.name)))
    }

    /**
     * What this block should be read as on `s`, decided from the most
     * recent look rather than kept. Unknown is not "gone": a server that
     * could not be asked may still hold it.
     */
    fun state(s: Server, b: ManualBlock): BlockState = when (present(s, b)) {
        true -> BlockState.DONE
        false -> BlockState.MISSING
        null -> BlockState.UNKNOWN
    }

    private fun targetsOf(b: ManualBlock): List<Server> =
        if (b.allServers) c.servers.filter { c.hasSsh(it) && it.paired?.isMember != true }
        else c.servers.filter { it.id in b.servers && c.hasSsh(it) }

    private fun save(b: ManualBlock) {
        c.updateSettings(
            c.settings.copy(
                manualBlocks = c.settings.manualBlocks.map { if (it.id == b.id) b else it },
            )
        )
    }

    /**
     * Forget the blocks that are finished on every server that had them.
     */
    private fun forgetEnded() {
        val now = c.p.now()
        val done = c.settings.manualBlocks
            .filter { (it.endedAt > 0L || it.expired(now)) && targetsOf(it).all { t -> t.id in it.clearedOn } }
            .map { it.id }.toSet()
        if (done.isNotEmpty()) {
            c.updateSettings(c.settings.copy(manualBlocks = c.settings.manualBlocks.filter { it.id !in done }))
        }
    }

    /**
     * Make this server agree with the blocks you have left, and only once
     * it can be reached. A finished block that is still there is lifted,
     * and a missing one is put back or reported, as the server's mode says.
     */
    suspend fun reconcile(s: Server) {
        if (!c.hasSsh(s) || c.reach[s.id] != Reach.ONLINE || c.sshMode[s.id] != SshMode.OK) return
        // add is false when this server is already being reconciled, and the second call returns
        // at once.
        if (!reconciling.add(s.id)) return
        try {
            val now = c.p.now()
            // The blocks meant for this server, less the finished ones it
            // has already let go of.
            val mine = c.settings.manualBlocks.filter {
                (it.allServers || s.id in it.servers) && !(!it.active(now) && s.id in it.clearedOn)
            }
            if (mine.isEmpty()) return
            // A basic server with nothing to block with has nothing of ours
            // to look for.
            if (method(s) == null && c.caps.of(s)?.basic == true) return
            // An earlier list is dropped first, so only a list taken now counts.
            found.remove(s.id)
            lookForMine(s)
            // Without a fresh list every block would read as absent and be applied again, so a
            // server that could not be listed is left alone this round.
            if (found[s.id] == null) return
            for (b in mine) {
                val isThere = present(s, b) == true
                val isOver = b.endedAt > 0L || b.expired(now)
                when {
                    isOver && isThere -> {
                        // A block that ran out by itself is only lifted here
                        // in AUTO mode.
                        if (b.endedAt <= 0L && mode(s) != StepMode.AUTO) continue
                        if (liftOne(s, b) == null) {
                            lookForMine(s)
                            // The exit code alone is not trusted: the block counts as cleared here
                            // only if a fresh look no longer finds it.
                            if (present(s, b) != true)
                                save(b.copy(clearedOn = (b.clearedOn + s.id).distinct()))
                        }
                    }
                    // Already gone from the server, so it only needs recording as cleared.
                    isOver -> save(b.copy(clearedOn = (b.clearedOn + s.id).distinct()))
                    !isThere -> when (mode(s)) {
                        // Only AUTO puts a missing block back; CHECK only
                        // says so.
                        StepMode.AUTO -> {
                            val err = applyOne(s, b)
                            if (err == null) {
                                c.notices.tell("Put back a block on ${s.name}", "${b.address} was missing there, so it was blocked again.")
                                lookForMine(s)
                            } else if (told.add("${s.id}:${b.id}:err")) {
                                c.notices.tell("A block is missing on ${s.name}", "${b.address} isn't blocked there, and putting it back didn't work: $err")
                            }
                        }
                        StepMode.CHECK -> if (told.add("${s.id}:${b.id}:missing"))
                            c.notices.tell("A block is missing on ${s.name}", "${b.address} isn't blocked there. Open Blocked to put it back.")
                        StepMode.MANUAL -> Unit
                    }
                    else -> told.removeAll { it.startsWith("${s.id}:${b.id}:") }
                }
            }
            forgetEnded()
        } finally {
            reconciling.remove(s.id)
        }
    }

    /** Block `b` on `s` now, then look again at what the server holds. */
    suspend fun applyNow(s: Server, b: ManualBlock): String? {
        val err = applyOne(s, b)
        lookForMine(s)
        return err
    }

    /**
     * Whether a block carrying this id is in what was found. Null means it
     * was not looked for, so there is no answer either way: a server that
     * has not been asked is not a server that holds nothing.
     */
    fun present(s: Server, b: ManualBlock): Boolean? {
        val list = found[s.id] ?: return null
        return list.any { f ->
            (f.id.isNotEmpty() && f.id == b.id) ||
                // An entry without an id, or a CrowdSec one, is matched by
                // its address.
                (f.id.isEmpty() && sameAddress(f.address, b.address)) ||
                (f.id.isNotEmpty() && sameAddress(f.address, b.address) && f.method == BlockMethod.CROWDSEC)
        }
    }

    private fun sameAddress(a: String, b: String) =
        org.zalvotix.admin.caps.IpAddr.clean(a).removeSuffix("/32").removeSuffix("/128") ==
            org.zalvotix.admin.caps.IpAddr.clean(b).removeSuffix("/32").removeSuffix("/128")

    // --- Blocking ------------------------------------------------------

    /**
     * What [BlockGuard] says about `address` being the app's own connection
     * to `s`, judged from the address the server sees the app as, the VPN
     * peers and the server's own networks.
     */
    suspend fun guard(s: Server, address: String): String? {
        // Any failure leaves the client address empty, and the guard judges without it.
        val client = runCatching {
            withContext(c.p.io) { c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s", "echo \"\$SSH_CLIENT\"\n", 15_000)) }.out
        }.getOrDefault("")
        return BlockGuard.looksLikeYou(
            org.zalvotix.admin.caps.IpAddr.clean(address),
            Blocks.clientIp(client),
            c.settings.vpnDevices.flatMap { it.peers }.map { it.address.substringBefore('/') },
            listOfNotNull(c.status[s.id]?.lp?.vpnSubnet) +
                (if (Commands.isPrivateAddress(s.host)) listOf(s.host.substringBeforeLast('.') + ".0/24") else emptyList()),
        )
    }

    /** Null when the address could be used, otherwise what is wrong with it. */
    fun validate(address: String): String? =
        if (org.zalvotix.admin.caps.IpAddr.valid(address.trim())) {
            null
        } else "That doesn't look like an address. Use something like 203.0.113.5, or a range like 203.0.113.0/24."

    /**
     * Block `address` on `s`, or on every server the app reaches over SSH
     * if `all`. Returns what happened, in words.
     */
    suspend fun block(
        s: Server,
        address: String,
        dur: BlockDuration,
        reason: String,
        all: Boolean,
        yesEvenMine: Boolean = false,
    ): String? {
        // Nothing is saved or run for an address that does not validate.
        validate(address)?.let { return it }
        val now = c.p.now()
        val record = ManualBlock(
            id = newId(),
            address = org.zalvotix.admin.caps.IpAddr.clean(address),
            reason = BlockEngine.safeReason(reason),
            // When it runs out, or null for never.
            dur.seconds?.let { it * 1000 + now },
            servers = if (all) emptyList() else listOf(s.id),
            allServers = all,
            createdBy = c.enroll.deviceName(),
            createdAt = now,
        )
        // Saved before any server is tried, so servers that fail now still get it when reconciling
        // later.
        c.updateSettings(c.settings.copy(manualBlocks = c.settings.manualBlocks + record))

        // Every target is tried, and the ones that refused are named with
        // why.
        val targets = if (all) targetsOf(record) else listOf(s)
        val done = ArrayList<String>()      // names

        val reached = ArrayList<Pair<String, String>>() // name, answer
        for (server in targets) {
            // Only the server the form was opened on may be told to block what looks like the app
            // itself.
            val err = applyOne(server, record, yesEvenMine = yesEvenMine && server.id == s.id)
            if (err == null) done += server.name else reached += server.name to err
        }

        // Look again at what each target holds.
        for (server in targets) lookForMine(server)

        c.users.log(s, "Blocked ${record.address}" + (if (record.reason.isNotBlank()) " (${record.reason})" else "") + " for ${dur.title.lowercase()}" + (if (all) " on all servers" else ""))
        c.security.refresh(s)

        val message = when {
            reached.isEmpty() && done.size == 1 -> "Blocked ${record.address} on ${done[0]}."
            reached.isEmpty() -> "Blocked ${record.address} on ${done.size} servers."
            // When nothing succeeded, the first refusal is shown on its own.
            done.isEmpty() -> reached.first().second
            else -> "Blocked ${record.address} on ${done.joinToString()}." +
                " Not yet on ${reached.joinToString { it.first }}: it is added when they answer."
        }
        result[s.id] = message
        return message
    }

    /**
     * Block one block on one server. Null means it now holds, `words`
     * otherwise. The single place that knows which way a server takes a
     * block.
     */
    suspend fun applyOne(s: Server, b: ManualBlock, yesEvenMine: Boolean = false): String? {
        val caps = c.caps.of(s)
        val method = method(s) ?: return caps?.sudoNote ?: "${s.name} has nothing the app can block with here."
        // What is left to run rather than what was asked for.
        val left = b.secondsLeft(c.p.now())
        if (method != BlockMethod.ZALVOTIX) {
            val cmd = BlockEngine.apply(method, BlockRequest(b.id, b.address, left, b.reason))
            val r = c.caps.run(s, cmd, timeoutSec = 40)
            return when {
                r.exit == 255 -> "Couldn't reach ${s.name} over SSH."
                "password is required" in r.out + r.err -> caps?.sudoNote ?: "This login has no passwordless sudo, so the app can't block here."
                // Success needs both a zero exit and output whose last text ends in "ok".
                r.exit == 0 && r.out.trimEnd().endsWith("ok") -> null
                else -> (r.err + "\n" + r.out).lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }?.take(140) ?: "${s.name} refused."
            }
        }
        // The duration rounds up, so the block never ends before its time; anything beyond every
        // listed duration gets "30d".
        val args = mutableListOf("security", "block", b.address, "--for", left?.let(::forArgFor) ?: "forever")
        if (b.reason.isNotBlank()) { args += "--reason"; args += LpCli.quoted(b.reason) }
        args += "--id"; args += b.id
        if (yesEvenMine) args += "--yes-even-mine"
        args += "--json"
        val r = c.health.lp(s, *args.toTypedArray(), timeoutSec = 40)
        val ans = Blocks.parseBlockAnswer(r.out)
        return when {
            "lp-no-cli" in r.out -> "ZalvoTix isn't on ${s.name}."
            r.exit == 255 -> "Couldn't reach ${s.name} over SSH."
            r.exit == 3 -> "Nothing on ${s.name} can block an address."
            // Exit 4 is the server refusing an address it takes for the app's own connection.
            r.exit == 4 -> "This looks like you: " + (lastLine(r.out + "\n" + r.err) ?: "${s.name} refused it.")
            // Output that cannot be read is taken as a ZalvoTix too old to answer.
            ans == null -> "Needs ZalvoTix 0.10.60."
            // A non-empty answer is the server's reason for refusing.
            ans.isNotEmpty() -> ans
            else -> null
        }
    }

    /**
     * Lift one block from one server. Null means it is gone, `words`
     * otherwise.
     */
    suspend fun liftOne(s: Server, b: ManualBlock): String? {
        val caps = c.caps.of(s)
        // The ZalvoTix command line is used when the server blocks through it, or when it is
        // unchecked but known to run ZalvoTix. Only an SSH failure counts as an error on this
        // path.
        if ((caps == null || caps.lpBlocks) && (caps != null || c.caps.isLp(s))) {
            val r = c.health.lp(s, "security", "unblock", b.address, "--json", timeoutSec = 40)
            return if (r.exit == 255) "Couldn't reach ${s.name} over SSH." else null
        }
        // Every method that holds it is asked, plus the one the server
        // blocks with now.
        val there = found[s.id].orEmpty().filter { it.id == b.id || (it.id.isEmpty() && sameAddress(it.address, b.address)) }
        // Each method is asked once, and ZalvoTix is left out because it is handled above.
        val methods = (there.map { it.method } + listOfNotNull(method(s))).distinct().filter { it != BlockMethod.ZALVOTIX }
        var firstErr: String? = null
        for (m in methods) {
            val r = c.caps.run(s, BlockEngine.remove(m, b.id, b.address), timeoutSec = 40)
            // An unreachable server stops the loop; a sudo refusal is kept while the other methods
            // are still tried.
            if (r.exit == 255) return "Couldn't reach ${s.name} over SSH."
            if ("password is required" in r.out + r.err) firstErr = caps?.sudoNote ?: "This login has no passwordless sudo, so the app can't unblock here."
        }
        return firstErr
    }

    /**
     * Lift one of your own blocks from every server it was put on. Servers
     * that can't be reached now let go of it when they answer.
     */
    suspend fun unblockMine(s: Server, b: ManualBlock): String? {
        // Marked as ended first, so reconciling lifts it rather than
        // putting it back.
        save(b.copy(endedAt = c.p.now()))
        val gone = ArrayList<String>()     // names it has left
        val sleeping = ArrayList<String>() // names that could not be reached
        val stuck = ArrayList<String>()    // names still showing it
        var firstErr: String? = null
        for (server in targetsOf(b)) {
            // Left marked as ended, so reconciling lifts it here once the server is online.
            if (c.reach[server.id] != Reach.ONLINE) {
                sleeping += server.name
                continue
            }
            val err = liftOne(server, b)
            if (err != null) {
                firstErr = firstErr ?: err
                stuck += server.name
                continue
            }
            // Looked at rather than believed from the exit code.
            lookForMine(server)
            if (present(server, b) == false) {
                gone += server.name
                // Remembered as cleared on this server.
                c.settings.manualBlocks.firstOrNull { it.id == b.id }
                    ?.let { save(it.copy(clearedOn = (it.clearedOn + server.id).distinct())) }
            } else stuck += server.name
        }
        // Blocks cleared everywhere are forgotten; ones still waiting on a
        // server stay.
        forgetEnded()
        result[s.id] = when {
            stuck.isEmpty() -> "Unblocked ${b.address}."
            else -> "${b.address} is still blocked on ${stuck.joinToString()}" +
                (firstErr?.let { " ($it)" } ?: "") + "; the app will try again."
        } + (if (sleeping.isEmpty()) "" else " ${sleeping.joinToString()} will let go of it when ${if (sleeping.size == 1) "it answers" else "they answer"}.")
        // Lifting reported success, but the fresh look still found it.
        if (stuck.isNotEmpty() && firstErr == null) firstErr = "${b.address} still shows as blocked on ${stuck.joinToString()}."
        if (stuck.isEmpty()) c.users.log(s, "Unblocked ${b.address} (blocked by you)")
        c.security.refresh(s)
        return firstErr
    }

    /** The smallest duration that covers what is left, as ZalvoTix spells it. */
    private fun forArgFor(secs: Long): String =
        BlockDuration.values().filter { it.seconds != null }.firstOrNull { (it.seconds ?: 0L) >= secs }?.forArg ?: "30d"

    /** The last non-blank line of `text`, without terminal colours. */
    private fun lastLine(text: String): String? =
        text.lineSequence().map { Regex("\u001b\\[[0-9;]*m").replace(it, "").trim() }.lastOrNull { it.isNotBlank() }?.take(160)

    private fun newId(): String =
        c.p.crypto.randomBytes(5).joinToString("") { "%02x".format(it.toInt() and 0xff) }

    /**
     * Null when it is gone (or was never there), otherwise what went
     * wrong. `allow` is the "never block again" switch.
     */
    suspend fun unblock(s: Server, address: String, allow: Boolean): String? {
        if (!org.zalvotix.admin.caps.IpAddr.valid(address.trim())) {
            return "That doesn't look like an address."
        }
        val caps = c.caps.of(s)
        // A server that isn't basic is asked through ZalvoTix.
        if (caps == null || !caps.basic) {
            val r = c.health.lp(s, *buildList {
                add("crowdsec"); add("unblock"); add(address); if (allow) add("--allow"); add("--json")
            }.toTypedArray(), timeoutSec = 60)
            val ans = Blocks.parseUnblock(r.out)
            val err = when {
                r.exit == 255 -> "Couldn't reach ${s.name} over SSH."
                // No answer that can be read means the server's ZalvoTix
                // is too old.
                ans == null -> "Needs ZalvoTix 0.10.59."
                !ans.ok -> ans.error ?: "${s.name} refused."
                else -> null
            }
            if (err == null) {
                // err is null only when ans was read, so ans is non-null here. A count of zero
                // means nothing matched.
                result[s.id] = if (ans!!.removed == 0) "${address} was not blocked."
                    else "Unblocked ${address}.${if (ans.allowed) " It will not be blocked again." else ""}"
                c.users.log(s, "Unblocked $address" + (if (ans.allowed) " (never block again)" else ""))
            }
            // Reloaded whether or not the unblock worked, so the list shows what the server holds
            // now.
            load(s)
            c.security.refresh(s)
            return err
        }

        // ${'$'}S emits a literal $S for the shell, since $S alone would be a Kotlin template. The
        // address is cleaned and single-quoted.
        val cmd = """
            |PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE
            |if [ "$(id -u)" = 0 ]; then S=""; else S="sudo -n"; fi
            |${'$'}S cscli decisions delete --ip '${org.zalvotix.admin.caps.IpAddr.clean(address)}' 2>&1
            |""".trimMargin()
        val r = c.caps.run(s, cmd, timeoutSec = 40)
        val err = when {
            r.exit == 255 -> "Couldn't reach ${s.name} over SSH."
            "password is required" in r.out + r.err -> caps.sudoNote
            r.exit != 0 -> lastLine(r.out + "\n" + r.err) ?: "${s.name} refused."
            else -> null
        }
        if (err == null) {
            result[s.id] = "Unblocked $address."
            c.users.log(s, "Unblocked $address")
        }
        load(s)
        c.security.refresh(s)
        return err
    }

    fun openForm(s: Server, address: String = "") {
        formFor = s.id
        formAddress = address
    }

    fun closeForm() {
        formFor = null
        formAddress = ""
    }
}
