package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.PartnerState
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.status.SshOutcome

/**
 * Decides what the "get back in" screen shows for a server, from what the app last looked at,
 * and runs the fixes it offers one step at a time.
 */
class GetBackInHub(val c: Controller) {

  /** What the app last observed per server. */
  val facts = mutableStateMapOf<String, BackInFacts>()
  private val looking = HashSet<String>()

  /** True while "fix this server" is running; no second fix starts on the same server. */
  val fixing = mutableStateMapOf<String, Boolean>()

  /** What the fix is doing, step by step, for the screen. */
  val steps = mutableStateMapOf<String, List<FixStep>>()

  /** How far the fix has got, per server. */
  val percent = mutableStateMapOf<String, Int>()

  /** The last failure, in words, kept until the next fix starts. */
  val failure = mutableStateMapOf<String, String>()

  /** Set when pairing again with a code is asked for. */
  val askCode = mutableStateMapOf<String, Boolean>()

  /** Servers whose "other ways" are open. */
  val waysOpen = mutableStateMapOf<String, Boolean>()

  /** How long one step that ought to finish on its own is waited for. */
  internal var stepLimitMs = 20_000L

  /** The re-join, replaceable so a test can run the flow without a live daemon. */
  internal var rejoin: suspend (Server) -> String? = { s -> c.pair.rejoinNetwork(s) }

  /**
   * Screen wording only: "phone" is used just when the device kind is "android".
   */
  private val device get() = if (c.p.device.kind == "android") "phone" else "computer"

  /** First contact that never joined: SSH lands on the host-key warning, or refuses a device key. */
  fun firstLogin(s: Server): Boolean {
    // First contact needs no inventory and no key fingerprint. A host-key warning counts only when
    // the key was not flagged as changed, and a refusal only when this device has a key to offer.
    val mode = c.sshMode[s.id]
    return c.adopt.inventory[s.id] == null && s.keyFp == null && (
      (mode == SshMode.HOSTKEY && c.hostKeyChanged[s.id] != true) ||
        (mode == SshMode.AUTH_FAILED && c.ssh.hasDeviceKey))
  }

  /** A paired server that is online but still refuses this device's per-server key. */
  fun awaitingFirstKey(s: Server): Boolean = s.paired != null && s.paired?.isMember != true &&
    c.p.device.perServerKeys && c.sshMode[s.id] == SshMode.AUTH_FAILED &&
    c.reach[s.id] == Reach.ONLINE && !staleSignIn(s)

  /** A refusal that is expected because no key has been set up for this server yet. */
  fun expectedRefusal(s: Server) = s.paired != null && s.paired?.isMember != true &&
    c.p.device.perServerKeys && c.sshMode[s.id] == SshMode.AUTH_FAILED &&
    s.keyFp == null && s.sshAlias.isNullOrBlank() && !c.enroll.enrolledOn(s) &&
    !staleSignIn(s)

  /** The mode to show; an expected refusal reads as not tried. */
  fun shownMode(s: Server): SshMode = if (expectedRefusal(s)) SshMode.NOT_TRIED
    else c.sshMode[s.id] ?: SshMode.NOT_TRIED

  /** The server no longer accepts this device's sign-in. */
  private fun staleSignIn(s: Server): Boolean =
    s.paired != null && c.pair.issue[s.id] in setOf("device_revoked", "no_key", "other_server")

  /** Whether the screen is held open for this server by the dashboard's state. */
  fun gated(s: Server): Boolean {
    // A running fix keeps the screen open whatever else changes, so it does not vanish mid-fix.
    if (fixing[s.id] == true) return true
    if (c.firstRun.holding(s)) return false
    if (s.paired?.isMember == true || firstLogin(s)) return false
    val r = c.reach[s.id] ?: return false
    // Unsettled reach never opens the screen; only a settled result does.
    if (r == Reach.UNKNOWN || r == Reach.CHECKING) return false
    return r == Reach.UNREACHABLE || staleSignIn(s)
  }

  /** Whether the screen shows: held open, or recovery is needed past the first-login wall. */
  fun shows(s: Server) = gated(s) || (!firstLogin(s) && c.recover.needed(s))

  /** Host and port from an address; the port defaults to 443 for https and 80 otherwise. */
  internal fun hostPort(a: String): Pair<String, Int>? {
    val tls = a.startsWith("https://")
    // Without "://", substringAfter returns the whole string, so "host:22" gives ("host", 22) with
    // tls false.
    val authority = a.substringAfter("://").substringBefore('/')
    if (authority.isBlank()) return null
    val bracket = authority.startsWith("[")
    val host = if (bracket) authority.substringAfter('[').substringBefore(']') else authority.substringBefore(':')
    val port = if (bracket) authority.substringAfter("]:", "").toIntOrNull()
      else authority.substringAfter(':', "").toIntOrNull()
    return host to (port ?: if (tls) 443 else 80)
  }

  /** Reads this moment's facts for one server, once at a time. */
  fun look(s: Server) {
    // add returns false when a look for this server is already in flight, so overlapping calls
    // start only one read.
    if (!looking.add(s.id)) return
    c.scope.launch {
      try {
        val f = withContext(c.p.io) {
          BackInFacts(
            internet = c.p.connectedNow(),
            answered = c.reach[s.id] == Reach.ONLINE || c.pair.answeredOnVpn(s.id))
        }
        facts[s.id] = f
        c.p.log("backin look answered=${f.answered} internet=${f.internet}")
      } finally {
        // Removed in finally so a read that throws does not block every later look at this server.
        looking.remove(s.id)
      }
    }
  }

  /** Forgets what was seen and looks at the server again. */
  fun again(s: Server) {
    // Dropping the old facts first makes the network model show "Looking…" until the new read
    // lands, rather than stale answers.
    facts.remove(s.id)
    look(s)
    c.recover.diagnose(s)
    c.checkOne(s)
    c.networks.look()
  }

  /** The screen's whole content for one server. */
  fun model(s: Server): BackInModel = when {
    // Only a paired, non-backup server on a device with networks available gets the
    // private-network checks; every other case gets the SSH ones.
    s.paired != null && c.networks.available && !c.backupServers.isBackupServer(s) -> networkModel(s)
    else -> sshModel(s)
  }

  private fun networkModel(s: Server): BackInModel {
    val s0 = facts[s.id]
    val lines = mutableListOf<CheckLine>()
    val host = s.name
    val addrs = c.pair.addressesFor(s)
    // True when every address the server has is a private-network one.
    val vpnAddr = addrs.isNotEmpty() && addrs.all { PairHub.isVpnAddress(it) }

    // 1. Is the server on.
    val inTunnel = c.pair.answeredOnVpn(s.id)
    val stuckJoin = c.firstRun.connectStuck(s)
    // Order matters. Any answer wins, no facts means wait, and BAD needs a public address and no
    // stuck join. A private-only server may just be behind a tunnel that is down, so it waits
    // instead.
    val on = when {
      inTunnel || s0?.answered == true -> LineState.OK
      s0 == null -> LineState.WAIT
      !vpnAddr && !stuckJoin -> LineState.BAD
      else -> LineState.WAIT
    }
    lines += CheckLine("on", on, "Server is on",
      when (on) {
        LineState.OK -> "It answered a moment ago"
        LineState.WAIT -> when {
          s0 == null -> "Looking…"
          !vpnAddr && stuckJoin -> "Can't tell until the private connection is up"
          else -> "It can only be reached over its private network"
        }
        LineState.BAD -> "It didn't answer from this $device"
      })
    // s0 is never null here, because missing facts give WAIT above. The VPN lines are skipped,
    // since they cannot help while the server itself is silent.
    if (on == LineState.BAD) {
      val online = s0?.internet
      lines += CheckLine("internet", if (online == true) LineState.OK else LineState.BAD,
        "This $device's internet",
        if (online == true) "Working" else "Not working")
      val headline = when (online) {
        false -> "This $device has no internet"
        else -> "The server isn't answering"
      }
      val soFar = when (online) {
        false -> "Nothing could be reached from this $device. Connect to Wi-Fi or mobile " +
          "data, then check again."
        else -> "$host didn't answer on any of its addresses (${addrs.size}). It may be off or " +
          "restarting, or its network may be down. Checking again looks at it once more; the " +
          "ways below can start it again."
      }
      val action = CheckAction("Check again") { again(s) }
      return BackInModel(headline, soFar, lines, action, "refresh",
        ways(s), broken = true)
    }

    // 2. The VPN engine.
    val reg = c.networks.forServer(s.id)
    val netState = reg?.let { c.networks.state(it) }
    val partner = c.networks.partner
    /** The program that carries this tunnel, for the words on screen. */
    val carrier = when (partner) {
      PartnerState.NONE -> if (c.p.device.kind == "android") "The app's VPN" else "The VPN helper"
      else -> "LibreVPN"
    }
    val blocked = c.networks.blockedBy != null
    val setupNeeded = c.networks.setupNeeded != null
    var engineLine: CheckLine
    if (blocked) {
      val notice = c.networks.blockedNotice() ?: ""
      engineLine = CheckLine("engine", LineState.BAD, "Another VPN app is in the way",
        notice.ifBlank { "Turn it off to use $carrier" }, FixKind.ENGINE_BLOCKED)
    } else if (setupNeeded) {
      engineLine = CheckLine("engine", LineState.BAD,
        "$carrier is off", "It isn't allowed to run yet", FixKind.ENGINE_ALLOW)
    } else {
      engineLine = CheckLine("engine", LineState.OK, "$carrier is on", "Ready")
    }
    lines += engineLine

    // 3. The private network: present, switched on, answering.
    val netLine: CheckLine = if (reg == null) {
      val what = if (c.networks.partner == PartnerState.NONE) "Missing from this $device" else "Missing from LibreVPN"
      CheckLine("net", LineState.BAD, "Private network on this $device",
        what, FixKind.NET_MISSING)
    } else {
      val word = reg.range.toString()
      CheckLine("net", LineState.OK, "Private network on this $device", word)
    }
    lines += netLine

    if (reg != null) {
      val stat = c.networks.stats[reg.id]
      val off = stat?.error?.contains("Switched off", ignoreCase = true) == true
      lines += if (off)
        CheckLine("switch", LineState.BAD, "Private network is switched on",
          "Switched off in LibreVPN", FixKind.NET_OFF)
      else
        CheckLine("switch", LineState.OK, "Private network is switched on", "Automatic")
      val up = netState == NetState.Done
      val answerLine = when {
        // lines.last() is the switch line just added. When it is switched off, the answer is not
        // judged, so the plan fixes the switch and not the silence.
        lines.last().state == LineState.BAD -> CheckLine("answers", LineState.WAIT,
          "Private network answers", "Waits for the switch")
        up -> CheckLine("answers", LineState.OK, "Private network answers", "Connected")
        netState == NetState.Connecting || netState == NetState.Reconnecting || c.networks.busy ->
          CheckLine("answers", LineState.WAIT, "Private network answers", "Connecting…")
        else -> CheckLine("answers", LineState.BAD, "Private network answers",
          (netState as? NetState.Wrong)?.what ?: (netState as? NetState.Blocked)?.what
            ?: "No answer yet",
          FixKind.NET_SILENT)
      }
      lines += answerLine
    } else {
      lines += CheckLine("switch", LineState.WAIT, "Private network is switched on", "Waits for the network")
      lines += CheckLine("answers", LineState.WAIT, "Private network answers", "Waits for the network")
    }

    // 4. Sign-in over the private network; only judged when nothing before it is bad.
    val issue = c.pair.issue[s.id]
    val signin: CheckLine = when {
      // Sign-in is only marked bad when nothing above it is, so the fix plan never tries a sign-in
      // repair while the network is still broken.
      issue != null && lines.none { it.state == LineState.BAD } -> CheckLine(
        "signin", LineState.BAD, "Sign-in",
        if (issue == "other_server") "That address belongs to another server"
        else "$host doesn't know this $device any more",
        FixKind.SIGN_IN)
      // Here lines.last() is the answers line; sign-in is only "Checking…" once the private
      // network answers.
      lines.any { it.state == LineState.BAD } || lines.last().state != LineState.OK -> CheckLine(
        "signin", LineState.WAIT, "Sign-in", "Waits for the private network")
      else -> CheckLine("signin", LineState.WAIT, "Sign-in", "Checking…")
    }
    lines += signin

    val firstBad = lines.firstOrNull { it.state == LineState.BAD }
    // A stuck join is only blamed when the engine, network and switch are fine, and at most the
    // answers line is bad.
    val joining = stuckJoin && (firstBad == null || firstBad.id == "answers")
    val headline = when {
      joining -> "This $device's private connection to $host isn't up yet"
      firstBad != null -> "Can't get in from this $device"
      else -> "The server isn't answering"
    }
    val foot = when {
      joining -> "This $device joined $host a " +
        "few minutes ago, but its private connection to $host hasn't answered yet. " +
        (if (firstBad != null) "Fix it hands the network over again and looks once more."
        else "Check again looks once more.")
      firstBad != null -> "$host is on, but this $device can't sign in to it because it has " +
        "no working private network to it. Fix it mends the first thing that went wrong, then " +
        "the next, and looks again. If the network can't be put back by itself it asks for a " +
        "pairing code."
      else -> "Everything on this $device looks right, but $host hasn't answered over its " +
        "private network yet. Check again in a moment."
    }
    val portNote = s.paired?.sshPort?.let { " Its SSH port ($it) only answers inside the private " +
      "network." } ?: ""
    val detail = foot + portNote
    val action = when {
      firstBad != null -> CheckAction("Fix it") { fix(s) }
      else -> CheckAction("Check again") { again(s) }
    }
    val kind = if (firstBad != null) "fix" else "refresh"
    return BackInModel(headline, detail,
      lines, action, kind, ways(s), broken = false)
  }

  private fun sshModel(s: Server): BackInModel {
    val diag = c.recover.diag[s.id]
    val recoverSteps = c.recover.steps(s)
    val lines = mutableListOf<CheckLine>()
    val on = when {
      diag == null -> LineState.WAIT
      // BAD needs all three negatives. A null sshOpen or unlockOpen counts as not open, but a
      // server the dashboard sees online is never BAD.
      diag.sshOpen != true && diag.unlockOpen != true && c.reach[s.id] != Reach.ONLINE -> LineState.BAD
      else -> LineState.OK
    }
    lines += CheckLine("on", on, "Server is on",
      when (on) {
        LineState.OK -> "It answers"
        LineState.WAIT -> "Looking…"
        LineState.BAD -> "Nothing answers at its address"
      })
    val signinState = when {
      diag == null -> LineState.WAIT
      diag.ssh == SshOutcome.OK -> LineState.OK
      // Sign-in is not judged while the server looks off; it waits instead.
      on == LineState.BAD -> LineState.WAIT
      else -> LineState.BAD
    }
    lines += CheckLine("signin", signinState, "Sign-in",
      when (diag?.ssh) {
        SshOutcome.OK -> "Works"
        SshOutcome.AUTH -> "This $device's key isn't accepted"
        SshOutcome.HOSTKEY -> "The server's identity isn't confirmed"
        else -> if (on == LineState.BAD) "Waits for the server" else "Not working yet"
      })
    if (recoverSteps.any { it.id == "unlock" && it.state == RState.AVAILABLE })
      lines += CheckLine("unlock", LineState.BAD, "Disk password", "It is waiting for its disk password")

    // Steps that can be run straight from the main button.
    val runnable = recoverSteps.filter {
      it.state == RState.AVAILABLE && it.action != null &&
        it.id !in setOf("provider-restart", "console", "panel", "rescue", "rescue-off", "recover")
    }
    // Priority: unlock or spare-key first, then recover, then any other runnable step. Recover is
    // taken from all steps because the runnable filter leaves it out.
    val main = runnable.firstOrNull { it.id == "unlock" || it.id == "spare-key" }
      ?: recoverSteps.firstOrNull { it.id == "recover" && it.state == RState.AVAILABLE }
      ?: runnable.firstOrNull()
    val action = main?.action ?: CheckAction("Check again") {
      c.recover.diagnose(s)
      c.checkOne(s)
    }
    val broken = on == LineState.BAD
    val stepWays = recoverSteps.filter {
      // Compared by identity so the step already on the main button is not listed again as a way.
      it.state == RState.AVAILABLE && it.action != null && it !== main &&
        it.id in setOf("recover", "rescue", "rescue-off", "panel", "spare-key", "your-key", "hostkey")
    }.map { step ->
      WayLine(step.id, "key", step.title, step.detail.substringBefore(". ").take(70),
        step.action!!.label) { step.action!!.run.invoke() }
    }
    val headline = when {
      broken -> "The server isn't answering"
      main?.id == "unlock" -> "The server is waiting for its disk password"
      else -> "Can't get in from this $device"
    }
    // The first INFO step's detail replaces the generic text.
    val detail = recoverSteps.firstOrNull { it.state == RState.INFO }?.detail
      ?: (Brand.name + " looked at what answers (SSH, the unlock port, a login) and lists only " +
        "what can help. Anything that changes something asks first.")
    val kind = if (main != null) "fix" else "refresh"
    // Pairing again is left out of the SSH model's ways.
    return BackInModel(headline, detail, lines, action, kind,
      stepWays + ways(s, setOf("pair")), broken = broken)
  }

  /** Mends every bad line of the model in turn, then looks again. */
  fun fix(s: Server) {
    if (fixing[s.id] == true) return
    // The plan follows the order of the model's lines. With nothing to mend it still runs
    // NET_SILENT, so it waits for the network and can hand over to self-heal.
    val plan = model(s).lines.mapNotNull { it.fix }.ifEmpty { listOf(FixKind.NET_SILENT) }
    fixing[s.id] = true
    failure.remove(s.id)
    askCode.remove(s.id)
    percent[s.id] = 0
    // One step per fix plus a final check. For example, two fixes give three labels.
    steps[s.id] = plan.map { FixStep(it.doing, LineState.WAIT) } +
      FixStep("Checking you can sign in", LineState.WAIT)
    c.p.log("backin fix plan=${plan.map { it.name }}")
    c.scope.launch {
      val labels = plan.map { it.doing } + "Checking you can sign in"
      try {
        for ((i, k) in plan.withIndex()) {
          val problem = doFix(s, k)
          // The first fix that fails stops the rest. Earlier steps show OK, this one BAD, later
          // ones WAIT; again() is not called and the words stay in failure.
          if (problem != null) {
            steps[s.id] = labels.mapIndexed { j, l ->
              FixStep(l, if (j < i) LineState.OK else if (j == i) LineState.BAD else LineState.WAIT)
            }
            failure[s.id] = problem
            return@launch
          }
          // With three labels the percent goes 33, then 66; the final check step sets no percent.
          percent[s.id] = (i + 1) * 100 / labels.size
          steps[s.id] = labels.mapIndexed { j, l -> FixStep(l, if (j <= i) LineState.OK else LineState.WAIT) }
        }
        again(s)
      } finally {
        // Cleared in finally, so a failed or cancelled fix does not leave the server locked
        // against the next one.
        fixing.remove(s.id)
      }
    }
  }

  /** Runs one fix; returns what is left to do, in words, or null when it worked. */
  suspend fun doFix(s: Server, k: FixKind): String? {
    val networks = c.networks
    return when (k) {
      FixKind.ENGINE_BLOCKED ->
        networks.blockedNotice() ?: "Turn the other VPN app off, then press Fix it again."
      FixKind.ENGINE_ALLOW -> {
        networks.connectAll()
        // Wait up to 15 s for the permission to be given.
        var waited = 0
        // Polls once a second, at most 15 times, for the permission to be granted.
        while (waited < 15_000) {
          if (withContext(c.p.io) { networks.setupNeeded } == null) break
          withContext(c.p.io) { delay(1_000) }
          waited += 1_000
        }
        // Checked again because the loop also ends on timeout.
        if (withContext(c.p.io) { networks.setupNeeded } != null) {
          c.p.notifier.notifyAllow("Allow ${s.name}'s private network",
            "Tap to allow it, then press Fix it again.")
          return "Allow it in " + (if (networks.partner == PartnerState.NONE) "Android's question" else "LibreVPN") +
            ", then press Fix it again."
        }
        networks.setupNeeded = null
        networks.wantNow(s.id)
        networks.syncNow()
        null
      }
      FixKind.NET_MISSING -> {
        // A non-null result from rejoin means it did not work; nothing is announced then.
        if (rejoin(s) != null) return "The server didn't give this $device its network. Pair again with a code."
        networks.wantNow(s.id)
        networks.announce(s)
        null
      }
      FixKind.NET_OFF -> {
        networks.wantNow(s.id)
        networks.syncNow()
        val stat = networks.stats[networks.netIdOf(s.id)]
        // Read again after the sync: if LibreVPN still reports it switched off, only the user can
        // turn it on there.
        if (stat?.error?.contains("Switched off", ignoreCase = true) == true)
          "LibreVPN still has it switched off. Open LibreVPN and turn ${s.name}'s network on."
        else null
      }
      FixKind.NET_SILENT -> {
        networks.wantNow(s.id)
        networks.syncNow()
        // Give it up to 20 s to answer before handing it to self-heal.
        var waited = 0
        // Looks every 1.5 s, at most 14 times (waited 0 to 19 500), before self-heal takes over.
        while (waited < 20_000) {
          networks.look()
          if (networks.upFor(s.id)) return null
          withContext(c.p.io) { delay(1_500) }
          waited += 1_500
        }
        // Only PAIR_AGAIN counts as a failure; any other self-heal result lets the plan go on.
        when (c.selfHeal.run(s)) {
          HealOutcome.PAIR_AGAIN -> "${s.name} doesn't answer on its private network. Pair again with a code."
          else -> null
        }
      }
      FixKind.SIGN_IN -> {
        val repaired = withContext(c.p.io) { c.pair.health.repairIfStale(s) }
        if (repaired) null else "${s.name} no longer knows this $device. Pair again with a code."
      }
    }
  }

  /** The other ways to get the server back; [skip] leaves out the ones already offered. */
  private fun ways(s: Server, skip: Set<String> = emptySet()): List<WayLine> {
    val out = mutableListOf<WayLine>()
    // There is always one restart entry unless skipped: act through the provider when allowed, ask
    // for an unlock when the OVH link is locked, otherwise offer to link a provider.
    if ("restart" !in skip) out += if (c.ovh.canAct(s))
      WayLine("restart", "power", "Restart the server", "Through its hosting company", "Restart") { c.askOvh(s, QuickKind.OVH_RESTART) }
    else if (c.ovh.isOvh(s) && c.ovh.state == OvhState.KEEPER_LOCKED)
      WayLine("restart", "power", "Restart the server", "Unlock LibreVault to use the OVH link", "Unlock") { LibreVaultNeeded.unlock(c) }
    else WayLine("restart", "power", "Restart the server", "Needs its hosting company linked", "Link") { c.go(Screen.Providers) }
    if (c.canWake(s)) out += WayLine("wake", "power", "Wake the server", "Sends it a wake-up call", "Wake") { c.wake(s) }
    if (c.hasConsole(s)) out += WayLine("console", "monitor", "Open the console",
      "The company's screen for the server", null) { c.console(s) }
    // Pairing again needs an existing pairing; it only raises askCode for the screen.
    if (s.paired != null && "pair" !in skip)
      out += WayLine("pair", "key", "Pair again with a code", "From the PC or another device", null) {
        askCode[s.id] = true
      }
    return out
  }

}
