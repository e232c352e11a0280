package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.withContext
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.bank.KeyRole
import org.zalvotix.admin.bank.KeyRoleOf
import org.zalvotix.admin.bank.KeyRoles
import org.zalvotix.admin.bank.PubKey
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.server.Encrypt
import org.zalvotix.admin.ssh.SshKeys
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.status.SshOutcome

/**
 * Keeps the keys on each server in line with what LibreVault knows: enrols
 * this device's own key, adopts the key LibreVault holds as the login
 * identity, removes expired and old keys, and tidies repeated key lines.
 * Also reads this computer's own SSH keys and makes its helper key.
 */
class KeyReconcile(private val c: Controller) {
  private val p: Platform get() = c.p

  private val running = HashSet<String>()
  private val lastRun = HashMap<String, Long>()

  /** Minimum time between two runs on the same server, unless forced. */
  var everyMs = 10L * 60_000L

  companion object {
    /** File name of this computer's helper key under ~/.ssh. */
    const val HELPER_FILE = "zalvotix-helper"
  }

  /** The public keys found on this computer, filled by [scanComputer]. */
  val computerKeys: SnapshotStateList<ComputerKey> = mutableStateListOf()
  /** Whether [scanComputer] has run (so the dialog can say "found none"). */
  var computerScanned = false
    private set

  /** When a clean-up last failed, per server id (and "dup:" + id for repeats). */
  private val tidyFailedAt = HashMap<String, Long>()
  /** How long a failed clean-up waits before it is tried again. */
  var tidyRetryMs = 60L * 60_000L

  /** When a [skip] reason was last logged, per server, kind and reason. */
  private val skipLoggedAt = HashMap<String, Long>()

  /**
   * A server connected: enrol this device's key if needed, refresh the key
   * facts when they are stale (or when [force] is set), then adopt the held
   * key, expire temporary keys and tidy old and repeated ones. Each step's
   * failure is swallowed so the next one still runs.
   */
  suspend fun onConnect(server: Server, force: Boolean = false) {
    // Re-read: the caller's copy may be stale.
    val s = c.servers.firstOrNull { it.id == server.id } ?: server
    if (c.vaultPaused() || !p.device.canRunSsh) return
    if (s.paired?.isMember == true || !c.hasSsh(s)) return
    val now = p.now()
    if (!force) {
      val last = lastRun[s.id]
      if (last != null && now - last < everyMs) return
    }
    // add() returns false while a run for this server is still going, so overlapping connects for
    // one server run at most once at a time.
    if (!running.add(s.id)) return
    // Stamped before the steps run, so a run that fails still waits [everyMs] before the next
    // unforced one.
    lastRun[s.id] = now
    try {
      runCatching { ensureOwn(s) }
      // A recent scan is reused unless the run was forced.
      val facts = c.settings.keyFacts[s.id]
      // Facts count as fresh only on an unforced run and when at most [everyMs] old; with the
      // default ten minutes, facts from eleven minutes ago are read again.
      val factsFresh = !force && facts != null &&
        (now - facts.at) <= everyMs
      if (!factsFresh) runCatching { c.bank.scan(s) }
      runCatching { adoptHeldKey(s) }
      runCatching { expire(s) }
      runCatching { tidyOld(s) }
      runCatching { tidyRepeats(s) }
    } finally {
      running.remove(s.id)
    }
  }

  /**
   * Enrols this device on [s] unless it is a member's server, the device is
   * already enrolled there with its key seen among the logins, or there is
   * neither a working sign-in nor a held server key.
   */
  suspend fun ensureOwn(s: Server): String? {
    // A member line answers to its inviter.
    if (s.paired?.isMember == true) return null
    val me = c.enroll.me()?.sshFp
      ?.takeIf { it.isNotBlank() }
    val facts = c.settings.keyFacts[s.id]
    // Already done: enrolled and our key seen on the server.
    if (c.enroll.enrolledOn(s)) {
      // Without facts or without this device's fingerprint there is nothing to check against, so
      // an enrolled device counts as done.
      if (facts == null || me == null || facts.keys.values.any { it.contains(me) }) return null
    }
    // Enrolling needs either a working sign-in or the held server key to get in.
    if (c.sshMode[s.id] != SshMode.OK && c.enroll.serverKey(s) == null) return null
    return c.enroll.enrolOne(s)
  }

  /** The SSH keys page's "Give this device its own key": enrols it on [s]; throws with the reason
   *  when that fails. */
  suspend fun giveOwnKey(s: Server) {
    ensureOwn(s)?.let { throw IllegalStateException(it) }
  }

  /** A new sign-in key for this device; it replaces the old one on every server that has it. */
  suspend fun newLoginKey(s: Server) {
    c.sshRefresh.refresh("a new key was asked for on ${s.name}")?.let { c.say(it) }
  }

  /** Takes key [fp] off [s]; throws with the reason when the server keeps it. */
  suspend fun remove(s: Server, fp: String) {
    c.bank.removeKey(s, fp)?.let { throw IllegalStateException(it) }
  }

  /** Replaces the key the app keeps for [s] with a new one; throws with the reason when it can't. */
  suspend fun replaceServerKey(s: Server) {
    c.enroll.ensureServerKey(s, force = true, byTap = true)?.let { throw IllegalStateException(it) }
  }

  // ---- The held key as the login identity ----------------------------

  /**
   * [held]'s fingerprint as computed from its public key, falling back to the
   * stored fingerprint when the key cannot be parsed.
   */
  internal fun heldFp(held: ServerKey): String =
    runCatching { KeyFacts.parsePub(held.publicKey, p.crypto)?.fp }.getOrNull() ?: held.fingerprint

  /**
   * Puts the public half of the held key back on the server when the server
   * refuses it and this device's own key still logs in. After adding, the
   * held key must log in; if it does not, the added line is taken off again.
   */
  private suspend fun healHeldKey(s: Server, held: ServerKey, heldFp: String): Boolean {
    fun no(m: String): Boolean { skip(s, "heal", m, "heal"); return false }
    if (s.paired?.isMember == true) return no("this is a member's server")
    val facts = c.settings.keyFacts[s.id] ?: return no("the logins were not read yet")
    if (facts.keys.values.any { it.contains(heldFp) }) {
      return no("the held key is on the server already, so adding it again would not help")
    }
    val mine = c.enroll.me()?.sshFp?.takeIf { it.isNotBlank() }
      ?: return no("this device has no key of its own on record")
    if (!c.enroll.enrolledOn(s) || facts.keys.values.none { it.contains(mine) }) {
      return no("this device's own key is not known to be on the server")
    }
    val myKey = c.enroll.deviceWhoPublic()
      ?: return no("this device's own key is missing")
    // Only a clear refusal of the held key is a reason to add it.
    val heldOutcome = withContext(p.io) { c.sshProbe(s, held) }
    // Only AUTH counts as a refusal; any other outcome is not treated as proof that the key is
    // missing.
    if (heldOutcome != SshOutcome.AUTH) {
      return no("the server did not refuse the held key with a clear answer (${heldOutcome.name.lowercase()}), so nothing is added")
    }
    // The add and any rollback both run under this device's key, so it must log in alone before
    // anything is written.
    val proof = withContext(p.io) { c.sshProbe(s, myKey) }
    if (proof != SshOutcome.OK) return no("this device's own key does not log in alone now, so nothing is added")
    val labelHost = Encrypt.hostnameFor(s.name)
    val heldLine = Encrypt.keyLine(held.publicKey)
      ?: return no("the held key's public half is not readable")
    // [0] is the key type and [1] the base64 body; the original comment is replaced by the marker
    // and label so [removeOwnLine] can find exactly this line.
    val heldParts = heldLine.split(' ')
    val line = "${heldParts[0]} ${heldParts[1]} libreadmin-key $labelHost"
    val script = c.keys.addScript(line)
      ?: return no("the line to add looks wrong")
    p.log("keys: ${s.name}: the server does not know the key LibreVault holds (${heldFp.take(20)}); adding its public half to the login, labelled $labelHost")
    val res = withContext(p.io) { c.runScript(s, myKey, script) }
    // A null result or output without the marker both count as not added.
    if (res?.out?.contains("LIBREADMIN_OK") != true) {
      p.log("keys: ${s.name}: the held key's public half could not be added (the server did not take it); nothing changed")
      return false
    }
    // Verify under the held key itself.
    val after = withContext(p.io) { c.sshProbe(s, held) }
    if (after != SshOutcome.OK) {
      // Take off only the line just added, matched by key body and label.
      val rollback = withContext(p.io) {
        // Matches on the body and the last two fields, so another line with the same key but a
        // different comment stays.
        c.runScript(s, myKey, removeOwnLine(heldParts[1], labelHost))
      }
      val removed = rollback?.out?.contains("LIBREADMIN_OK") == true
      val undone = if (removed) "taken off again; nothing else was touched"
        else "NOT taken off again: remove the line ending in 'libreadmin-key $labelHost' with this key from the login's authorized_keys"
      p.log("keys: ${s.name}: the held key still does not log in after adding it, so the line just added was $undone")
      runCatching { c.bank.scan(s) }
      return false
    }
    c.enroll.setServerKeyFp(s.id, heldFp)
    p.log("keys: ${s.name}: the key LibreVault holds (${heldFp.take(20)}) was put back on the server and logs in alone, so it is the one in use")
    runCatching { c.bank.scan(s) }
    return true
  }

  /** Shell script that removes the line with key [body] and label [label] from authorized_keys. */
  private fun removeOwnLine(body: String, label: String): String =
    "set -e; f=~/.ssh/authorized_keys; [ -f \"\$f\" ] || { echo LIBREADMIN_OK; exit 0; }; awk -v b='$body' -v m='libreadmin-key' -v h='$label' 'NF >= 4 && \$2 == b && \$(NF-1) == m && \$NF == h { next } { print }' \"\$f\" > \"\$f.lpheal\"; cat \"\$f.lpheal\" > \"\$f\"; rm -f \"\$f.lpheal\"; echo LIBREADMIN_OK"

  /**
   * Makes the key LibreVault holds for [s0] the written-down key when it logs
   * in on its own. When it does not, the written-down key stays and
   * [healHeldKey] is tried.
   */
  suspend fun adoptHeldKey(s0: Server): Boolean {
    val s = c.servers.firstOrNull { it.id == s0.id } ?: s0
    if (s.paired?.isMember == true || !c.hasSsh(s)) return false
    if (!c.factsConfirmed(s)) {
      skip(s, "facts", "what answers on the server is not confirmed yet", "adopt"); return false
    }
    val held = c.enroll.serverKey(s) ?: run {
      if (!s.keyFp.isNullOrBlank()) skip(s, "vault", "LibreVault has not given the server key yet", "adopt")
      return false
    }
    val heldFp = this.heldFp(held)
    if (heldFp.isBlank()) { skip(s, "held key", "the key LibreVault holds has no readable fingerprint", "adopt"); return false }
    // Already the identity in use.
    if (heldFp == s.keyFp) return false
    // Prove the key logs in on its own before switching to it.
    val ok = withContext(p.io) { c.sshProbe(s, held) == SshOutcome.OK }
    if (ok) {
      c.enroll.setServerKeyFp(s.id, heldFp)
      p.log("keys: ${s.name}: the key LibreVault holds (${heldFp.take(20)}) logs in alone, so it is the one in use; the written-down key (${s.keyFp?.take(20) ?: "none"}) is replaced by it")
      return true
    } else {
      val why = c.keys.lastWhy.takeIf { it.isNotBlank() }
      val hint = if (why != null) " [$why]" else ""
      skip(s, "held key", "the key LibreVault holds (${heldFp.take(20)}) does not log in alone, so the written-down key (${s.keyFp?.take(20) ?: "none"}) is left as it is$hint", "adopt")
      return healHeldKey(s, held, heldFp)
    }
  }

  /**
   * Removes keys that are old and not needed any more from [s0], through the
   * bank's clean-up. Never touches the held key, the written-down key, the
   * unlock key or this device's own keys. Returns how many keys are gone.
   */
  suspend fun tidyOld(s0: Server): Int {
    var s = c.servers.firstOrNull { it.id == s0.id } ?: s0
    if (s.paired?.isMember == true || !c.hasSsh(s)) return 0
    // Converge the identity first, then re-read the server.
    val held0 = c.enroll.serverKey(s)
    if (held0 != null) {
      val fp0 = heldFp(held0)
      // A held key that differs from the written-down one is adopted first; the server is re-read
      // because adopting can change keyFp.
      if (fp0.isNotBlank() && fp0 != s.keyFp) {
        runCatching { adoptHeldKey(s) }
        s = c.servers.firstOrNull { it.id == s0.id } ?: s
      }
    }
    val facts = c.settings.keyFacts[s.id]

    val held = c.enroll.serverKey(s)
    val heldFp = held?.let { this.heldFp(it) }
    val own = c.ownFingerprints()
    val olds = roles(s).filter { it.value.role == KeyRole.NOT_NEEDED && it.value.old }
      .keys
      .filter { fp ->
        // Never remove a key that is ours.
        fp != held?.fingerprint && fp != heldFp &&
          fp != s.keyFp && fp != s.unlockKeyFp && !own.contains(fp)
      }
    // Checked before the login and facts checks, so servers with nothing to remove log no skip
    // reasons.
    if (olds.isEmpty()) return 0
    if (c.sshMode[s.id] != SshMode.OK) {
      return skip(s, "login", "the server is not signed in to yet")
    }
    if (!c.factsConfirmed(s)) {
      return skip(s, "facts", "what answers on the server is not confirmed yet")
    }
    if (facts == null) {
      return skip(s, "facts", "the logins were not read yet")
    }
    if (held == null) {
      if (!s.keyFp.isNullOrBlank()) {
        return skip(s, "vault", "LibreVault has not given the server key yet")
      }
      // Without a server key, go on only when this device's own key is in use.
      val me = c.enroll.me()?.sshFp?.takeIf { it.isNotBlank() }
      if (me == null || !c.enroll.offersOwnKey(s)) {
        return skip(s, "own key", "this device's own key is not on the server")
      }
      if (facts.keys.values.none { it.contains(me) }) {
        return skip(s, "own key", "this device's own key was not seen among the server's logins")
      }
    } else
    if (this.heldFp(held) != s.keyFp) {
      return skip(s, "key note", "the key LibreVault holds differs from the one written down")
    }
    // After a failure, try again only once per retry period.
    val now = p.now()
    // With no failure on record the default makes the difference now + tidyRetryMs, so the first
    // try always runs; after a failure at 1,000,000 with a one-hour period, a try at 2,000,000 is
    // skipped (1,000,000 < 3,600,000).
    if (now - (tidyFailedAt[s.id] ?: -tidyRetryMs) < tidyRetryMs) return 0
    val picked = c.settings.keys.filter { it.fp in olds }
    val cleanup = Cleanup(s.id, picked)
    for (k in picked) cleanup.chosen[k.fp] = true
    val err = c.bank.confirmCleanup(cleanup)
    // Count only what the fresh facts no longer show.
    val after = c.settings.keyFacts[s.id]?.keys?.values?.flatten()?.toSet() ?: emptySet()
    val gone = picked.filter { it.fp !in after }
    for (k in gone) {
      val name = k.comment.takeIf { it.isNotBlank() } ?: k.fp.take(20)
      p.log("keys: removed the old ${Brand.name} key $name (${k.fp.take(20)}) from ${s.name}: nothing uses it any more")
    }
    // Only a failure is stamped; a later success does not clear it.
    if (err != null) {
      tidyFailedAt[s.id] = p.now()
      p.log("keys: ${s.name}: clean-up of old keys stopped: $err")
    }
    return gone.size
  }

  /**
   * Removes repeated key lines on [s0] through the bank's dedupe, under the
   * same retry period as [tidyOld]. Returns how many lines were removed.
   */
  suspend fun tidyRepeats(s0: Server): Int {
    val s = c.servers.firstOrNull { it.id == s0.id } ?: s0
    if (s.paired?.isMember == true || !c.hasSsh(s)) return 0
    if (c.sshMode[s.id] != SshMode.OK || !c.factsConfirmed(s)) return 0
    // No repeats observed: nothing to do.
    if ((c.settings.keyFacts[s.id]?.repeatedLines ?: 0) <= 0) return 0
    val now = p.now()
    // A separate entry, so a failed dedupe does not hold back old-key removal and the other way
    // round.
    val key = "dup:${s.id}"
    if (now - (tidyFailedAt[key] ?: -tidyRetryMs) < tidyRetryMs) return 0
    val removed = c.bank.dedupe(s)
    // Repeats were seen, so removing none counts as a failure and waits out the retry period.
    if (removed == 0) tidyFailedAt[key] = p.now()
    else c.say("Removed repeated key lines on ${s.name}. Each key is listed once now.")
    return removed
  }

  /** Logs why a step was skipped, at most once per retry period per reason. Returns 0. */
  private fun skip(s: Server, kind: String, why: String, collection: String = "tidy"): Int {
    val now = p.now()
    // The key holds server, collection and kind but not the reason text, so different reasons
    // under one kind share a single log slot.
    val k = "${s.id}|$collection|$kind"
    if (now - (skipLoggedAt[k] ?: -tidyRetryMs) >= tidyRetryMs) {
      skipLoggedAt[k] = p.now()
      // Any collection other than "tidy" is worded as a key note change.
      p.log(if (collection == "tidy") "keys: ${s.name}: old keys are not removed yet ($kind): $why"
        else "keys: ${s.name}: the key note was not changed ($kind): $why")
    }
    return 0
  }

  /**
   * Removes temporary keys whose date is up from [s], then marks expired keys
   * that no server shows any more as removed.
   */
  suspend fun expire(s: Server) {
    val now = p.now()
    val facts = c.settings.keyFacts[s.id]
    val present: Set<String> = facts?.keys?.values?.flatten()?.toSet() ?: emptySet()
    // 0 = no expiry.
    for (k in c.settings.keys.filter {
      // 0 means no expiry and is excluded; only keys this server's facts show are tried.
      it.expiresAt in 1..now && it.fp in present
    }) {
      val name = k.name.takeIf { it.isNotBlank() }
        ?: k.comment.takeIf { it.isNotBlank() } ?: "A temporary key"
      val err = c.bank.removeKey(s, k.fp)
      // Verify against the server's facts, not the error alone.
      val stillThere = c.settings.keyFacts[s.id]?.keys?.values?.any { k.fp in it } == true
      if (err == null && !stillThere) {
        c.say("$name was temporary, so it was removed from ${s.name}.")
      } else {
        c.say(err ?: "$name could not be removed from ${s.name}: it is still there after a fresh look.", true)
      }
    }
    // Expired keys that no known server shows any more lose their expiry.
    val fresh: Set<String> = c.servers
      .mapNotNull { c.settings.keyFacts[it.id] }
      .flatMap { it.keys.values.flatten() }
      .toSet()
    val unscanned = c.servers.any {
      it.paired?.isMember != true && c.hasSsh(it) && c.settings.keyFacts[it.id] == null
    }
    val gone = if (unscanned) emptyList() else c.settings.keys.filter {
      // Nothing counts as gone while a reachable server has not been scanned yet.
      it.expiresAt in 1..now && it.fp !in fresh
    }
    if (gone.isNotEmpty()) {
      val drop = gone.map { it.fp }.toSet()
      update(drop) { k ->
        k.copy(expiresAt = 0L, note = k.note.ifBlank { "Removed itself on ${KeyRoles.day(now)}" })
      }
    }
  }

  /** Applies [f] to the key records whose fingerprint is in [fps] and saves the settings. */
  private fun update(fps: Set<String>, f: (KeyRecord) -> KeyRecord) {
    c.updateSettings(c.settings.copy(
      keys = c.settings.keys.map { if (it.fp in fps) f(it) else it }))
    // Bumped after every settings change made here.
    c.secretsRev++
  }

  /**
   * Takes the key [fp] on as this user's own, with a name, a note and an
   * expiry in [days] (0 = none).
   */
  fun adopt(fp: String, name: String, note: String, days: Int) {
    val now = p.now()
    update(setOf(fp)) { k -> k.copy(
      name = name.trim().take(60), note = note.trim().take(160),
      mine = true,
      expiresAt = if (days > 0) now + days * 86_400_000L else 0L,
      // Keep the original added date if there is one.
      addedAt = k.addedAt.takeIf { it > 0 } ?: now) }
  }

  /** Sets the name and note of the key [fp]. */
  fun describe(fp: String, name: String, note: String) {
    update(setOf(fp)) { k -> k.copy(
      name = name.trim().take(60), note = note.trim().take(160)) }
  }

  /** Marks the key [fp] as this user's own. */
  fun keep(fp: String) {
    update(setOf(fp)) { k -> k.copy(mine = true,
      addedAt = k.addedAt.takeIf { it > 0 } ?: p.now()) }
  }

  /** Fingerprints on [s] whose role is "not needed". */
  fun notNeeded(s: Server): List<String> =
    roles(s).filter { it.value.role == KeyRole.NOT_NEEDED }.keys.toList()

  /**
   * Every key seen in [s]'s logins by the last scan, with its role. Empty
   * when the server was not scanned yet.
   */
  fun roles(s: Server): Map<String, KeyRoleOf> {
    val facts = c.settings.keyFacts[s.id] ?: return emptyMap()
    val named = c.settings.keys.associateBy { it.fp }
    val servers = c.servers.toList()
    // This device's own keys plus the key LibreVault holds for this server.
    val own = c.ownFingerprints()
    // A blank held fingerprint is left out so it cannot match a blank key.
    val held = c.enroll.serverKey(s)?.let { heldFp(it) }?.takeIf { it.isNotBlank() }
    val ownKeys = own + listOfNotNull(held)
    // A fingerprint under several logins is classified once.
    return facts.keys.values.flatten().distinct().associateWith { fp ->
      KeyRoles.classify(fp, named[fp], s, servers, c.settings.enrolled, ownKeys)
    }
  }

  /** How many keys on [s] have an unknown role. */
  fun unknownCount(s: Server): Int =
    roles(s).values.count { it.role == KeyRole.UNKNOWN }

  /**
   * Removes the [notNeeded] keys from [s] through the bank's clean-up.
   * Returns the bank's error, or null.
   */
  suspend fun removeNotNeeded(s: Server): String? {
    val fps = notNeeded(s)
    if (fps.isEmpty()) return null
    val cleanup = Cleanup(s.id, c.settings.keys.filter { it.fp in fps })
    for (fp in fps) cleanup.chosen[fp] = true
    return c.bank.confirmCleanup(cleanup)
  }

  /**
   * Absolute paths of the `IdentityFile` entries in the SSH config and the
   * files it includes; empty on any error.
   */
  internal fun identityFiles(): List<String> = runCatching {
    val home = p.local.home()
    val texts = ArrayList<String>()
    val main = p.sshConfig.main()
    if (main != null) {
      texts += main
      // Include lines are read from the main config only, so includes inside included files are
      // not followed; each pattern on the line is read separately.
      for (m in Regex("(?im)^\\s*Include\\s+(.+)\$").findAll(main)) {
        for (pattern in m.groupValues[1].split(Regex("\\s+"))) {
          texts += p.sshConfig.include(pattern)
        }
      }
    }
    texts.flatMap { t ->
      Regex("(?im)^\\s*IdentityFile\\s+(\"?)([^\"\\s]+)\\1").findAll(t).map { it.groupValues[2] }.toList()
    }
      .map { if (it.startsWith("~/")) "$home/${it.removePrefix("~/")}" else it }
      .filter { it.startsWith("/") && it != "/dev/null" }
      .distinct()
  }.getOrDefault(emptyList())

  /** The first non-blank line of this computer's helper public key file, or null. */
  fun helperLine(): String? {
    val text = runCatching { p.local.readText("${p.local.home()}/.ssh/$HELPER_FILE.pub") }.getOrNull()
    return text?.lineSequence()?.firstOrNull { it.isNotBlank() }?.trim()
  }

  /** Whether this computer has a helper key. */
  fun hasHelper(): Boolean = helperLine() != null

  /**
   * Makes sure this computer has a helper key (creating one if needed),
   * records it in the key library and adds it to each of [servers] that it
   * does not open yet. Returns, per server id, an error message or null.
   */
  suspend fun makeHelper(servers: List<Server>): Map<String, String?> {
    val out = LinkedHashMap<String, String?>()
    if (p.device.kind == "android" || !p.device.hasSshConfig) {
      for (s in servers) out[s.id] = "Only a computer makes a helper key."
      return out
    }
    val here = c.enroll.deviceName()
    val pathPriv = "${p.local.home()}/.ssh/$HELPER_FILE"
    var pub = helperLine()
    if (pub == null) {
      // Never overwrite a private key whose public half is missing.
      if (p.local.exists(pathPriv)) {
        for (s in servers) out[s.id] = "A private key file $pathPriv already exists without its public half. Move it aside (or restore the .pub file) and try again; it was not touched."
        return out
      }
      val fresh = SshKeys.generate(p.crypto, "zalvotix-helper $here")
      p.local.writePrivate(pathPriv, fresh.privatePem)
      p.local.writeText("$pathPriv.pub", fresh.publicLine + "\n")
      pub = fresh.publicLine
    }
    val key = KeyFacts.parsePub(pub, p.crypto)
    if (key == null) {
      for (s in servers) out[s.id] = "The helper key file isn't a public key."
      return out
    }
    val owner = c.enroll.deviceId()
    // The source names this device and the helper file, written with ~.
    c.updateSettings(c.settings.copy(keys = KeyBank.add(c.settings.keys, "pc:$owner:~/.ssh/$HELPER_FILE.pub",
      listOf(key), p.now()).map { k ->
      if (k.fp != key.fp) k else k.copy(
        name = k.name.ifBlank { "$here · helper" }, mine = true,
        deviceId = owner, device = here, helper = true,
        addedAt = k.addedAt.takeIf { it > 0 } ?: p.now())
    }))
    c.secretsRev++
    for (s in servers) {
      // A server whose scanned logins already contain the helper key gets null without being
      // written to.
      if (opens(key.fp).any { it.id == s.id }) { out[s.id] = null; continue }
      out[s.id] = try { c.bank.addKeyLine(s, pub) }
        catch (e: Throwable) { "Stopped (${e::class.simpleName})." }
    }
    scanComputer()
    return out
  }

  /**
   * Reads this computer's public keys (the *.pub files and the public halves
   * of configured identity files), records them in the key library and fills
   * [computerKeys].
   */
  fun scanComputer() {
    if (!p.device.hasSshConfig || p.device.kind == "android") return
    val dev = c.enroll.deviceId()
    val here = c.enroll.deviceName()
    val files = ArrayList<Pair<String, PubKey>>()
    var keys = c.settings.keys
    for (f in runCatching { p.local.sshPublicKeys() }.getOrDefault(emptyList())) {
      // Only .pub files are read here; private keys come in below through the config's identity
      // files.
      if (!f.path.endsWith(".pub")) continue
      val k = KeyFacts.parsePub(f.text, p.crypto) ?: continue
      files += f.path to k
      keys = KeyBank.add(keys, "pc:$dev:${tilde(f.path)}", listOf(k), p.now())
    }
    for (path in identityFiles()) {
      // Identity files usually name the private key, so .pub is appended unless already there.
      val pubPath = if (path.endsWith(".pub")) path else "$path.pub"
      // Each file is read once, whichever of the two passes reaches it first.
      if (files.any { it.first == pubPath }) continue  // already seen as its own file
      val text = runCatching { p.local.readText(pubPath) }.getOrNull() ?: continue
      val k = KeyFacts.parsePub(text, p.crypto) ?: continue
      files += pubPath to k
      keys = KeyBank.add(keys, "pc:$dev:${tilde(pubPath)}", listOf(k), p.now())
    }
    // The helper is recognised by its file name only.
    val helperFp = files.firstOrNull { it.first.substringAfterLast('/') == "$HELPER_FILE.pub" }?.second?.fp
    keys = keys.map { k ->
      if (files.any { it.second.fp == k.fp })
        // Every key found in a file here is marked as this device's, overwriting any earlier
        // deviceId and deviceName.
        k.copy(helper = k.helper || k.fp == helperFp,
          mine = k.mine || k.fp == helperFp, deviceId = dev,
          device = here,
          name = if (k.fp == helperFp && k.name.isBlank()) "$here · helper" else k.name)
      else k
    }
    // Saved only when the list changed, so an unchanged scan does not bump secretsRev.
    if (keys != c.settings.keys) {
      c.updateSettings(c.settings.copy(keys = keys))
      c.secretsRev++
    }
    val byFp = keys.associateBy { it.fp }
    computerKeys.clear()
    computerKeys.addAll(files.map { (path, k) ->
      ComputerKey(path, k, byFp[k.fp])
    })
    computerScanned = true
  }

  /** [path] with the home directory written as `~`. */
  private fun tilde(path: String): String {
    val home = p.local.home()
    // With home /home/u, "/home/u/.ssh/id.pub" becomes "~/.ssh/id.pub"; paths outside home stay as
    // they are.
    return if (path.startsWith("$home/")) "~/${path.removePrefix("$home/")}" else path
  }

  /** The servers whose scanned logins contain the key [fp]. */
  fun opens(fp: String): List<Server> = c.servers.filter { s ->
    c.settings.keyFacts[s.id]?.keys?.values?.any { fp in it } == true
  }

}
