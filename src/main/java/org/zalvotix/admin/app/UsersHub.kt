/*
 * Manages login accounts on remote servers over SSH, keeping per-server results in Compose state
 * maps keyed by server id so the UI recomposes when they change. Reads go through the READ shell
 * script, whose output parse turns into ServerUser lists. Each change looks the server up again
 * with fresh, checks refusal and the NAME rule, marks the server busy, runs a script on the io
 * dispatcher and judges success by a marker echoed to stdout. It then writes a local log line
 * through settings and calls load again. The companion builds every script, and a user name must
 * match NAME before it is put between single quotes in a command.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.io.encoding.Base64
import kotlinx.coroutines.withContext
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.PubKey
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.KeyHistory
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.server.AuthorizedKeys
import org.zalvotix.admin.ssh.SshConfig

class UsersHub(val c: Controller) {
  private val p: Platform get() = c.p
  /**
   * Looks the server up by id in c.servers so actions use the current entry rather than the
   * caller's copy; when the server is gone, callers return null without any message.
   */
  private fun fresh(id: String) = c.servers.firstOrNull { it.id == id }

  /**
   * Each successful load replaces the whole list for that server id; the key is absent until the
   * first load.
   */
  val lists = mutableStateMapOf<String, List<ServerUser>>()
  /**
   * Holds the last read failure for each server id; a successful load removes it.
   */
  val errors = mutableStateMapOf<String, String>()
  /**
   * A key is present only while an SSH call for that server runs, because every caller removes it
   * in a finally block.
   */
  val busy = mutableStateMapOf<String, Boolean>()

  val shownOnce = mutableStateMapOf<String, String>()   // "serverId:user" -> new password to show once

  /**
   * The account the app itself logs in as: the User from the SSH config entry for the alias when
   * it resolves and sets one, otherwise the server's sshUser.
   */
  fun appLogin(s: Server): String =
    (s.sshAlias?.let { SshConfig.resolve(c.hosts, it)?.user } ?: s.sshUser)

  var open by mutableStateOf<String?>(null)
  var openUser by mutableStateOf<String?>(null)
  /**
   * A plain var rather than Compose state, so changing it alone does not recompose anything.
   */
  var historyOpen = false

  /**
   * Sends READ as the input of "sh -s", which reads the script from stdin, with a 40 second limit.
   * Returns null on success or when the server no longer exists, otherwise a message.
   */
  suspend fun load(s0: Server): String? {
    val s = fresh(s0.id) ?: return null
    busy[s.id] = true
    try {
      val r = withContext(p.io) {
        c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s", READ, 40000))
      }
      // The script echoes "== end" only after its loop finishes, so a cut or failed run lacks it.
      // The message adds the last non-blank stderr line in brackets.
      if ("== end" !in r.out) {
        val msg = "Couldn't read the users of ${s.name}." +
          (r.err.lineSequence().lastOrNull { it.isNotBlank() }?.let { " ($it)" } ?: "")
        errors[s.id] = msg
        return msg
      }
      // The list changes only on success, so after a failed read the old list stays next to the
      // error.
      lists[s.id] = parse(r.out, p.crypto)
      errors.remove(s.id)
      return null
    } finally { busy.remove(s.id) }
  }

  fun users(s: Server): List<ServerUser>? = lists[s.id]
  fun user(s: Server, name: String): ServerUser? = lists[s.id]?.firstOrNull { it.name == name }

  /** Admin accounts that could actually get in. */
  private fun admins(s: Server) = users(s).orEmpty().filter { it.admin && !it.locked && it.uid != 0 }

  /**
   * The hard stops. Returns the reason, or null when the change may go ahead.
   */
  fun refusal(s: Server, user: String, action: String, fp: String? = null): String? {
    // Every check needs the loaded list; an unknown user means that list is stale.
    val u = user(s, user) ?: return "Look at the users again first."
    val login = appLogin(s)
    when (action) {
      "lock" -> {
        // Lock checks run in order: the app's own login, root, the last admin. With two unlocked
        // non-root admins, locking one of them passes; with one, it is refused.
        if (user == login) return "This is how ${Brand.name} gets in to ${s.name}. Locking it would lock the app out."
        if (u.uid == 0) return "Root stays unlocked; turn off root login over SSH instead."
        if (u.admin && admins(s).size <= 1) return "$user is the last admin on ${s.name}."
      }
      "removekey" -> {
        // With no fingerprint there is nothing to compare, so the removal goes ahead.
        if (fp == null) return null
        if (user == login && fp in protectedFps(s)) {
          return "${Brand.name} logs in with this key. Make or add another key first."
        }
        if (user == login && u.keys.size <= 1) return "This is the last key that lets ${Brand.name} in."
        // Refused only when the user is an admin with at most one key, at most one counted admin
        // has any key, and passwordState is not "P", the status letter READ takes from passwd -S.
        if (u.admin && u.keys.size <= 1 && admins(s).count { it.keys.isNotEmpty() } <= 1 &&
            u.passwordState != "P") {
          return "This is the last way in for the last admin."
        }
      }
    }
    // Any other action string falls through to here, so it is never refused.
    return null
  }

  /**
   * Fingerprints of the keys the app logs in with on this server: the server's
   * own keys, this device's key and the keys of devices enrolled on it.
   */
  fun protectedFps(s: Server): Set<String?> {
    // setOfNotNull drops missing server fingerprints and a blank device fingerprint. Peer
    // fingerprints can still be null, hence Set<String?>, and the set collapses duplicates.
    val mine = setOfNotNull(s.keyFp, s.unlockKeyFp, c.enroll.me()?.sshFp?.takeIf { it.isNotBlank() })
    val peers = c.settings.enrolled.filter { s.id in it.servers }.map { it.sshFp }
    return mine + peers
  }

  /** True when the user is the account the app logs in as. */
  fun needsSecondYes(s: Server, user: String): Boolean = user == appLogin(s)

  /** Returns why a password is too weak, or null when it is strong enough. */
  fun weak(pw: String): String? {
    // Checks run in order. "Abcdefgh12345!" passes all of them. "aaaaaaaaaaaaA1" has 14 characters
    // and 3 classes but only 3 distinct characters, so it gets the repeat message.
    if (pw.length < 14) return "At least 14 characters."
    // Spaces and punctuation both count in the symbol class, because it is anything that is not a
    // letter or digit.
    val classes = listOf(pw.any { it.isLowerCase() }, pw.any { it.isUpperCase() },
      pw.any { it.isDigit() }, pw.any { !it.isLetterOrDigit() }).count { it }
    if (classes < 3) return "Mix at least three of: small letters, capitals, digits, symbols."
    if (pw.toSet().size < 6) return "Too many repeated characters."
    return null
  }

  /**
   * Set a password. chpasswd reads "user:password" from stdin, so the secret
   * never appears in a command line. The new password is kept in shownOnce
   * to be shown once.
   */
  suspend fun resetPassword(s0: Server, user: String, typed: String? = null): String? {
    val s = fresh(s0.id) ?: return null
    if (!NAME.matches(user)) return "That user name looks wrong."
    // Resetting root keeps a copy, and that copy lives in LibreVault. Raise its
    // gate up front so neither path below can fail half way through.
    if (user == "root" && !c.secretsAvailable) {
      return LibreVaultNeeded.line(c.secrets.status)
    }
    // A null or empty typed value means a generated password. A typed one that fails weak returns
    // its reason through the return inside let; generated passwords skip weak.
    val pw = if (typed.isNullOrEmpty()) Passwords.generate(p.crypto)
             else weak(typed)?.let { return it } ?: typed
    // A colon or newline would break the "user:password" record that chpasswd reads, so the check
    // covers generated passwords too.
    if (pw.any { it == '\n' || it == ':' }) return "A password can't contain a colon or a new line."
    busy[s.id] = true
    try {
      val cbuf = ("$user:$pw\n").toCharArray()
      val r = withContext(p.io) {
        // The command line carries only CHPASSWD; the record goes in as cbuf, with a 30 second
        // limit.
        c.ssh.runSecret(SshCall(SshTo.OfServer(s), c.bank.who(s), CHPASSWD, null, 30000), cbuf)
      }
      // sudo wants a password or a terminal here: try again over the
      // server's root login instead.
      val needRoot = "lp-pw-ok" !in r.out && s.sshUser != "root" &&
        ("password is required" in r.err || "a terminal is required" in r.err)
      val r2 = if (needRoot) {
        // rootTarget supplies a Server for the root login, and bank.who picks the login for that
        // target.
        val root = c.caps.rootTarget(s)
        val rootBuf = ("$user:$pw\n").toCharArray()
        withContext(p.io) {
          c.ssh.runSecret(SshCall(SshTo.OfServer(root), c.bank.who(root), CHPASSWD, null, 30000), rootBuf)
        }
      } else r
      // r2 is r itself when no retry happened, so this one check covers both paths.
      if ("lp-pw-ok" !in r2.out) {
        log(s, "Password reset for $user failed")
        return "${s.name} did not take the new password" +
          (r2.err.lineSequence().lastOrNull { it.isNotBlank() }?.let { " ($it)" } ?: "") + "."
      }
      // Only root's password is kept as a secret, which is why the secrets check comes before
      // anything runs; secretsRev is bumped after the save.
      if (user == "root") c.secrets.save(SecretKind.ROOT_PASSWORD, s.id, pw).also { c.secretsRev++ }
      // The key joins server id and user, e.g. "s1:alice".
      shownOnce[s.id + ":" + user] = pw
      log(s, "Password reset for $user")
      return null
    } finally { busy.remove(s.id) }
  }

  suspend fun removeKey(s0: Server, user: String, fp: String): String? {
    val s = fresh(s0.id) ?: return null
    refusal(s, user, "removekey", fp)?.let { return it }
    // Uses the loaded list to turn the fingerprint into the key body the script searches for.
    val target = user(s, user)?.keys?.firstOrNull { it.fp == fp } ?: return "That key is no longer there."
    busy[s.id] = true
    try {
      val r = withContext(p.io) {
        c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s",
          editKeys(user, remove = target.body), 30000))
      }
      if ("LIBREADMIN_OK" !in r.out) return "${s.name} refused the change. Nothing was removed."
      // The removed key is recorded in history before the reload, so putBack can restore it later.
      remember(s, user, target, "Removed")
      log(s, "Removed key ${KeyFacts.typeName(target.type, target.bits)} " +
        (target.comment.ifBlank { target.fp.take(20) }) + " from $user")
      load(s)
      return null
    } finally { busy.remove(s.id) }
  }

  suspend fun addKey(s0: Server, user: String, line: String, why: String = "Added"): String? {
    val s = fresh(s0.id) ?: return null
    // The key is parsed first for its fingerprint and comment, then keyLineOk checks length and
    // characters.
    val parsed = KeyFacts.parsePub(line, p.crypto) ?: return "That key looks wrong."
    if (!keyLineOk(line)) return "That key line can't be sent."
    busy[s.id] = true
    try {
      val r = withContext(p.io) {
        c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s",
          editKeys(user, add = line.trim().lines().first { it.isNotBlank() && !it.trim().startsWith("#") }),
          30000))
      }
      if ("LIBREADMIN_OK" !in r.out) return "${s.name} refused the change."
      // Removes any history entry for the same server, user and fingerprint, so a put-back key no
      // longer shows as removed.
      c.updateSettings(c.settings.copy(keyHistory = c.settings.keyHistory.filterNot {
        it.serverId == s.id && it.user == user && it.fp == parsed.fp }))
      log(s, "$why key ${parsed.comment.ifBlank { parsed.fp.take(20) }} for $user")
      load(s)
      return null
    } finally { busy.remove(s.id) }
  }

  suspend fun addThisDevice(s: Server, user: String): String? {
    val pub = c.enroll.devicePublic() ?: return "This device has no key yet."
    return addKey(s, user, pub, why = "Added this device's")
  }

  /** "Put back": restores a key the user removed, as long as it is still good enough. */
  suspend fun putBack(h: KeyHistory): String? {
    // Checked here as well, so this method refuses even if the UI offers the action.
    if (!canPutBack(h)) return "This key stays off."
    val s = fresh(h.serverId) ?: return null
    // The raw line is preferred, and publicLine is used only when the raw line is blank.
    return addKey(s, h.user, h.rawLine.ifBlank { h.publicLine }, why = "Put back")
  }

  fun canPutBack(h: KeyHistory): Boolean {
    // Keys removed with the why "Device removed" never come back. Others are blocked only when
    // weakness returns a pair whose first value is true; a null result allows them.
    if (h.why == "Device removed") return false
    val pub = KeyFacts.parsePub(h.publicLine, p.crypto)
    return KeyFacts.weakness(h.type, pub?.bits)?.first != true
  }

  fun remember(s: Server, user: String, k: PubKey, why: String) {
    val existing = c.settings.keys.firstOrNull { it.fp == k.fp }
    // firstSeen comes from the settings key with the same fingerprint, or 0 when there is none.
    val h = KeyHistory(k.fp, k.type, k.comment, k.line, s.id, user,
      existing?.firstSeen ?: 0L, p.now(), why, c.enroll.deviceName(), k.raw)
    c.updateSettings(c.settings.copy(keyHistory =
      (c.settings.keyHistory.filterNot {
        // Replaces any entry for the same server, user and fingerprint, appends the new one, and
        // keeps the last 500, dropping the oldest.
        it.serverId == s.id && it.user == user && it.fp == k.fp } + h).takeLast(500)))
  }

  /**
   * Filters by server and, when given, by user, then sorts by the removed field, largest first.
   */
  fun history(s: Server, user: String? = null) =
    c.settings.keyHistory.filter { it.serverId == s.id && (user == null || it.user == user) }
      .sortedByDescending { it.removed }

  suspend fun setLocked(s0: Server, user: String, lock: Boolean): String? {
    val s = fresh(s0.id) ?: return null
    // Only locking goes through refusal; unlocking has no hard stops.
    if (lock) refusal(s, user, "lock")?.let { return it }
    if (!NAME.matches(user)) return "That user name looks wrong."
    busy[s.id] = true
    try {
      // Locking expires the account, so an ssh key cannot log in either; that
      // is the point. Unlocking clears the expiry that old locks leave behind.
      val cmd = if (lock) "usermod -L -e 1 '$user'"
                else "usermod -U -e '' '$user' 2>/dev/null || usermod -e '' '$user'"
      val r = withContext(p.io) {
        // S stays empty when already uid 0 and otherwise holds "sudo -n", which fails rather than
        // prompting. The user name sits in single quotes inside cmd, which is why NAME is checked
        // first.
        c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s",
          "S=''; [ \"\$(id -u)\" = 0 ] || S='sudo -n'; \$S sh -c \"$cmd\" && echo LIBREADMIN_OK",
          30000))
      }
      if ("LIBREADMIN_OK" !in r.out) return "${s.name} refused the change."
      log(s, if (lock) "Locked $user" else "Unlocked $user")
      load(s)
      return null
    } finally { busy.remove(s.id) }
  }

  /** Takes [user] off the server; its home folder stays. Root can't be dropped. */
  suspend fun drop(s0: Server, user: String): String? {
    val s = fresh(s0.id) ?: return null
    val u = user(s, user) ?: return "Look at the users again first."
    // The uid check comes from the loaded list, so a stale list can let the request reach the
    // server.
    if (u.uid == 0) return "Root can't be dropped."
    // The name is put between single quotes in the command, so it must match NAME first.
    if (!NAME.matches(user)) return "That user name looks wrong."
    busy[s.id] = true
    try {
      val r = withContext(p.io) {
        // userdel is called without -r, so the home folder stays.
        c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s",
          "S=''; [ \"\$(id -u)\" = 0 ] || S='sudo -n'; \$S userdel '$user' && echo LIBREADMIN_OK",
          30000))
      }
      if ("LIBREADMIN_OK" !in r.out) return "${s.name} refused the change."
      log(s, "Dropped $user")
      load(s)
      return null
    } finally { busy.remove(s.id) }
  }

  /** Appends a line to the local account log, keeping the last 300. */
  fun log(s: Server, line: String) {
    val l = c.settings.accountLog
    // Each entry reads "time server: line (device)", and only the last 300 are kept.
    c.updateSettings(c.settings.copy(accountLog =
      (l + "${p.now()} ${s.name}: $line (${c.enroll.deviceName()})").takeLast(300)))
  }

  /**
   * Matches " name: " as written by log and returns the last 20 for that server, newest first.
   */
  fun logFor(s: Server): List<String> =
    c.settings.accountLog.filter { it.contains(" ${s.name}: ") }.takeLast(20).reversed()

  companion object {
    // A lowercase letter or underscore, then up to 31 of lowercase, digits, "_" or "-", then an
    // optional "$". "build-01" passes; "Alice" and "1user" fail.
    val NAME = Regex("[a-z_][a-z0-9_-]{0,31}\\\$?")

    /** Passwords go in over stdin, never on the command line. */
    const val CHPASSWD = "if [ \"\$(id -u)\" = 0 ]; then chpasswd; else sudo -n chpasswd; fi && echo lp-pw-ok"

    /**
     * Lists the login users with their admin flag, password state, expiry,
     * last login and authorized keys. The key files are read as the user:
     * by your own login, through runuser as root, or through sudo.
     */
    val READ = """
S=''; [ "${'$'}(id -u)" = 0 ] || S='sudo -n'
asu() { if [ "${'$'}(id -un)" = "${'$'}u" ]; then "${'$'}@"; elif [ "${'$'}(id -u)" = 0 ]; then runuser -u "${'$'}u" -- "${'$'}@"; else sudo -n -u "${'$'}u" "${'$'}@"; fi; }
adm=" ${'$'}(getent group sudo wheel admin 2>/dev/null | cut -d: -f4 | tr ',\n' '  ') "
getent passwd | while IFS=: read -r u x uid gid gecos home shell; do
  case "${'$'}shell" in */nologin|*/false|*/sync|*/halt|*/shutdown|'') continue;; esac
  [ "${'$'}uid" = 0 ] || { [ "${'$'}uid" -ge 1000 ] 2>/dev/null && [ "${'$'}uid" -lt 65534 ]; } || continue
  a=no; case "${'$'}adm" in *" ${'$'}u "*) a=yes;; esac; [ "${'$'}uid" = 0 ] && a=yes
  echo "== user ${'$'}u ${'$'}uid ${'$'}home"
  echo "admin ${'$'}a"
  echo "pw ${'$'}(${'$'}S passwd -S "${'$'}u" 2>/dev/null | awk '{print ${'$'}2}')"
  e=${'$'}(${'$'}S chage -l "${'$'}u" 2>/dev/null | awk -F': ' '/^Account expires/{print ${'$'}2}'); echo "expires ${'$'}e"
  l=${'$'}(lastlog2 -u "${'$'}u" 2>/dev/null | sed -n 2p); [ -n "${'$'}l" ] || l=${'$'}(lastlog -u "${'$'}u" 2>/dev/null | sed -n 2p); [ -n "${'$'}l" ] || l=${'$'}(last -n 1 -F "${'$'}u" 2>/dev/null | head -1)
  echo "last ${'$'}l"
  asu cat "${'$'}home/.ssh/authorized_keys" "${'$'}home/.ssh/authorized_keys2" 2>/dev/null | while read -r k; do [ -n "${'$'}k" ] && echo "key ${'$'}k"; done
done
echo '== end'
"""

    // Groups hold weekday, month, day, time and year; an optional seconds part and a numeric
    // offset or zone letters may come between time and year. lastLogin uses groups 3, 2 and 5.
    private val MONTH = Regex("([A-Z][a-z]{2}) ([A-Z][a-z]{2}) +(\\d{1,2}) (\\d{1,2}:\\d{2})(?::\\d{2})?(?: [+-]\\d{4}| [A-Z]{2,5})? (\\d{4})")
    // Matches year-month-day, then "T" or a space, then hours and minutes.
    private val ISO = Regex("(\\d{4})-(\\d{2})-(\\d{2})[T ](\\d{2}:\\d{2})")
    private val MONTHS = listOf("Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec")

    /**
     * Turns a lastlog, lastlog2 or last line into a date like "12 Jun 2026",
     * or "Never".
     */
    fun lastLogin(line: String): String? {
      val l = line.trim()
      // A blank line gives null; any "never" in any case gives "Never". MONTH is tried before ISO.
      if (l.isEmpty()) return null
      if (l.lowercase().contains("never")) return "Never"
      MONTH.find(l)?.let { m -> val g = m.groupValues; return "${g[3]} ${g[2]} ${g[5]}" }
      ISO.find(l)?.let { m ->
        val g = m.groupValues
        // Month "06" becomes index 5, "Jun", and day "07" becomes "7". A month outside 1 to 12
        // gives an empty name.
        return "${g[3].trimStart('0')} ${MONTHS.getOrElse(g[2].toInt() - 1) { "" }} ${g[1]}"
      }
      return null
    }

    fun parse(out: String, crypto: Crypto): List<ServerUser> {
      val users = mutableListOf<ServerUser>()
      // State for the user being read. uid and home are not reset by flush, because the next
      // header always sets them.
      var name: String? = null; var uid = 0; var home = ""; var admin = false
      var pw: String? = null; var expired = false; var last: String? = null
      val keys = mutableListOf<PubKey>()
      fun flush() {
        // distinctBy returns a new list, so the keys.clear() below does not empty the stored list.
        // A key found in both files counts once.
        name?.let { users.add(ServerUser(it, uid, home, admin, pw, expired, last, keys.distinctBy { k -> k.fp })) }
        name = null; keys.clear(); admin = false; pw = null; expired = false; last = null
      }
      for (raw in out.lines()) {
        val line = raw.trimEnd()
        when {
          line.startsWith("== user ") -> {
            flush()
            val parts = line.removePrefix("== user ").split(' ')
            // "== user alice 1000 /home/alice" gives name alice, uid 1000 and home /home/alice. An
            // unreadable uid becomes -1, and a home with a space is cut at that space.
            name = parts.getOrNull(0); uid = parts.getOrNull(1)?.toIntOrNull() ?: -1; home = parts.getOrNull(2).orEmpty()
          }
          line == "== end" -> flush()
          // Attribute lines before the first header are ignored.
          name != null -> when {
            line.startsWith("admin ") -> admin = line.endsWith("yes")
            line.startsWith("pw ") -> pw = line.removePrefix("pw ").trim().ifBlank { null }
            line.startsWith("expires ") -> {
              val e = line.removePrefix("expires ").trim()
              // Only a date in 1970, the mark "-e 1" leaves, counts as expired; "never" and other
              // dates do not.
              expired = e.isNotBlank() && !e.equals("never", true) && (e.contains("1970") || e.startsWith("Jan 02, 1970") || e.startsWith("Jan 01, 1970"))
            }
            line.startsWith("last ") -> last = lastLogin(line.removePrefix("last "))
            // Key lines that KeyFacts cannot parse are dropped.
            line.startsWith("key ") -> KeyFacts.parsePub(line.removePrefix("key "), crypto)?.let { keys.add(it) }
          }
        }
      }
      // Catches a user still open when the output stops before "== end".
      flush()
      // Names that fail NAME are dropped, since later commands quote them. Root sorts first, then
      // admins, then the rest by name.
      return users.filter { NAME.matches(it.name) }
        .sortedWith(compareBy({ it.uid != 0 }, { !it.admin }, { it.name }))
    }

    // Runs as the target user with h, mode and arg; umask 077 keeps new files private and set -e
    // stops at the first failing test. Remove filters each file through a temp file and stops with
    // 4 if the body survives. A symlink not leading to a regular file stops with 5. Add decodes
    // the base64 line, requires exactly one line and writes it unless the field after the key type
    // is already present. Unknown modes stop with 2.
    private val INNER = """
set -e; umask 077; h="${'$'}1"; mode="${'$'}2"; arg="${'$'}3"
mkdir -p "${'$'}h/.ssh"; chmod 700 "${'$'}h/.ssh"
case "${'$'}mode" in
  remove)
    n=0
    for f in authorized_keys authorized_keys2; do
      ak="${'$'}h/.ssh/${'$'}f"
      if [ ! -f "${'$'}ak" ]; then if [ -L "${'$'}ak" ]; then exit 5; fi; continue; fi
      tmp=${'$'}(mktemp "${'$'}h/.ssh/.lp-edit.XXXXXX")
      grep -vF -e "${'$'}arg" "${'$'}ak" > "${'$'}tmp" || true
      if grep -qF -e "${'$'}arg" "${'$'}tmp"; then rm -f "${'$'}tmp"; exit 4; fi
      cat "${'$'}tmp" > "${'$'}ak"; rm -f "${'$'}tmp"; chmod 600 "${'$'}ak"
    done;;
  add)
    line=${'$'}(printf '%s' "${'$'}arg" | base64 -d)
    [ -n "${'$'}line" ] && [ "${'$'}(printf '%s' "${'$'}line" | wc -l)" = 0 ]
    body=${'$'}(printf '%s\n' "${'$'}line" | awk '{ for (i = 1; i <= NF; i++) if (${'$'}i ~ /^(ssh-|ecdsa-|sk-)/) { print ${'$'}(i + 1); exit } }')
    [ -n "${'$'}body" ]
    ak="${'$'}h/.ssh/authorized_keys"; [ -e "${'$'}ak" ] || : > "${'$'}ak"
    grep -qF -e "${'$'}body" "${'$'}ak" || printf '%s\n' "${'$'}line" >> "${'$'}ak"
    chmod 600 "${'$'}ak";;
  *) exit 2;;
esac
"""
    // Turns INNER's single quotes into '\'' so the whole script fits in one quoted sh -c argument.
    // "lp" becomes $0, and h, mode and arg become $1 to $3. The caller must set u and h first.
    private fun runner(mode: String, arg: String): String {
      val inner = INNER.replace("'", "'\\''")
      return "if [ \"\$(id -un)\" = \"\$u\" ]; then sh -c '$inner' lp \"\$h\" '$mode' '$arg'; " +
             "elif [ \"\$(id -u)\" = 0 ]; then runuser -u \"\$u\" -- sh -c '$inner' lp \"\$h\" '$mode' '$arg'; " +
             "else sudo -n -u \"\$u\" sh -c '$inner' lp \"\$h\" '$mode' '$arg'; fi; "
    }
    private fun asUser(user: String, mode: String, arg: String): String {
      require(NAME.matches(user)) { "user" }
      // Takes the home from field 6 of the passwd entry; a missing home or one that is not a
      // directory prints lp-no-home and exits 3.
      return "u='$user'; h=\$(getent passwd \"\$u\" | cut -d: -f6); [ -n \"\$h\" ] && [ -d \"\$h\" ] || { echo lp-no-home; exit 3; }; " + runner(mode, arg)
    }

    /** Script that adds or removes one key line in the user's authorized keys, run as that user. */
    fun editKeys(user: String, add: String? = null, remove: String? = null): String {
      require(NAME.matches(user)) { "user" }
      // A failed require throws IllegalArgumentException rather than returning a message.
      if (remove != null) require(Regex("[A-Za-z0-9+/=]+").matches(remove)) { "not a key body" }
      if (add != null) require(keyLineOk(add)) { "not a key line" }
      // remove wins when both are given; with neither, the script only echoes the marker. The
      // added line is base64-encoded so spaces and quotes in its comment survive the single
      // quotes.
      val part = when {
        remove != null -> asUser(user, "remove", remove)
        add != null -> asUser(user, "add", Base64.encode(add.trim().encodeToByteArray()))
        else -> ""
      }
      // set -e makes the marker appear only if the key edit succeeded.
      return "set -e; $part" + "echo LIBREADMIN_OK"
    }

    /**
     * Accepts one public key line: not empty, at most 4000 characters, no
     * control characters, and with a key body.
     */
    fun keyLineOk(line: String): Boolean {
      val l = line.trim()
      if (l.isEmpty() || l.length > 4000) return false
      // A newline is a control character, so text with more than one line fails here.
      if (l.any { it.isISOControl() }) return false
      return AuthorizedKeys.body(l) != null
    }

    /**
     * Script that removes one key body from every account that has it and
     * reports each account. The body must be base64-shaped, so it cannot
     * break out of the quoting.
     */
    fun removeEverywhere(body: String): String {
      // Walks all passwd entries and skips those without a .ssh folder or with names outside a-z,
      // 0-9, "_" and "-". It reads both key files and runs the removal only where the body
      // appears. The subshell reads /dev/null so it cannot consume the loop's getent input. Each
      // user gets lp-cleaned or lp-left, and the final marker prints in every case.
      require(Regex("[A-Za-z0-9+/=]+").matches(body)) { "not a key body" }
      return "S=''; [ \"\$(id -u)\" = 0 ] || S='sudo -n'\n" +
        "getent passwd | while IFS=: read -r u x uid gid g h sh; do\n" +
        "  { [ -d \"\$h/.ssh\" ] || \$S test -d \"\$h/.ssh\"; } 2>/dev/null || continue\n" +
        "  case \"\$u\" in *[!a-z0-9_-]*|'') continue;; esac\n" +
        "  if [ \"\$(id -un)\" = \"\$u\" ]; then sh -c 'cat \"\$1/.ssh/authorized_keys\" \"\$1/.ssh/authorized_keys2\" 2>/dev/null' lp \"\$h\"; else \$S sh -c 'cat \"\$1/.ssh/authorized_keys\" \"\$1/.ssh/authorized_keys2\" 2>/dev/null' lp \"\$h\"; fi | grep -qF -e '$body' || continue\n" +
        "  if ( ${runner("remove", body)} ) </dev/null; then echo \"lp-cleaned \$u\"; else echo \"lp-left \$u\"; fi\n" +
        "done\n" +
        "echo LIBREADMIN_OK"
    }
  }
}
