package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Seed
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SshName
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.ssh.KnownHosts
import org.zalvotix.admin.ssh.SshConfig
import org.zalvotix.admin.ssh.SshHost

/**
 * Imports servers and keys from this PC's own ~/.ssh: reads the ssh config,
 * known_hosts and key files ([scan]), quick-checks each host ([checkAll]) and
 * adds the ticked ones as servers ([import]).
 */
class PcImportHub(private val c: Controller) {

  /**
   * The most recent [scan] result (see [PcScanResult]).
   */
  var result by mutableStateOf<PcScanResult?>(null)

  /**
   * True while [scan] is reading ~/.ssh.
   */
  var scanning by mutableStateOf(false)

  /**
   * True while [import] runs, so the button can't be tapped twice.
   */
  var importing by mutableStateOf(false)

  /**
   * Lines logged by [import].
   */
  val log = mutableStateListOf<String>()

  /**
   * Shorthand for [Controller.p].
   */
  private val p get() = c.p

  /**
   * True when this device has an ssh config to import from.
   */
  val available: Boolean get() = p.device.hasSshConfig

  /**
   * Build [result] from this PC's own ~/.ssh. The work is done in [build];
   * this only gathers the files.
   */
  fun scan() {
    if (!available) {
      // No ssh config gives an empty result with available = false.
      result = PcScanResult(emptyList(), emptyList(), 0, false); return
    }
    scanning = true
    try {
      c.loadHosts()
      val home = p.local.home()
      // Both known_hosts files, parsed together.
      val knownHosts = listOf("$home/.ssh/known_hosts", "$home/.ssh/known_hosts2")
        .mapNotNull { p.local.readText(it) }.joinToString("\n")
      // Every file in ~/.ssh with its contents (null when unreadable), and the
      // public keys found there.
      val files = runCatching { p.local.sshFiles() }.getOrDefault(emptyList())
        .associateWith { runCatching { p.local.readText(it) }.getOrNull() }
      val pubs = runCatching { p.local.sshPublicKeys() }.getOrDefault(emptyList())
        .associate { it.path to it.text }
      // The unlock side's host keys: the launcher's own known_hosts_unlock
      // plus every known-hosts file the ssh config names ("none" skipped).
      val hosts = c.hosts
      // One KnownHostsFile entry may list several paths separated by whitespace, and "~/" is
      // expanded.
      val unlockFiles = hosts.mapNotNull { it.knownHostsFile }
        .flatMap { it.split("\\s+".toRegex()) }.filterNot { it == "none" }
        .map { if (it.startsWith("~/")) home + it.substring(1) else it }
      // If the launcher can't give a path, the default one under ~/.ssh is used.
      val unlockPath = runCatching { p.launcher.knownHostsUnlockPath() }.getOrDefault("$home/.ssh/known_hosts_unlock")
      // distinct makes a file named twice get read once.
      val unlockKnownHosts = (listOf(unlockPath) + unlockFiles).distinct()
        .mapNotNull { p.local.readText(it) }.joinToString("\n")
      result = build(hosts, knownHosts, unlockKnownHosts, pubs, files, c.servers.toList(), home, p.crypto)
      // Ticks are set before any quick check. checkAll may tick more later, but never unticks.
      result!!.servers.forEach { it.ticked = willWork(it) }
    } finally { scanning = false }
    // This runs after the finally block, so scanning is already false while the checks run in the
    // background. The early return above skips it.
    checkAll()
  }

  /** Not imported yet, and either a key was found for it or the quick check got in. */
  fun willWork(f: FoundServer): Boolean =
    f.addedAs == null && (f.key != null || f.check?.keyWorks == true)

  /** Quick-check every server that has no check yet, four at a time. */
  fun checkAll() {
    val r = result ?: return
    c.scope.launch {
      val gate = Semaphore(4)
      // Only unchecked servers are probed, so calling this again does not repeat finished checks.
      r.servers.filter { it.check == null }.map { f ->
        async {
          // Every coroutine is started, but the semaphore is taken inside it, so at most four
          // quick checks run at once.
          gate.acquire()
          try {
            // Runs on p.io because quick blocks on a TCP probe and an ssh process.
            f.check = withContext(p.io) { quick(f) }
            if (f.addedAs == null && f.check?.keyWorks == true) f.ticked = true   // working server: pre-ticked, one click to import
          } finally { gate.release() }
        }
      }.awaitAll()
    }
  }

  /**
   * One quick read on a single server: is the port open, does our key get in,
   * and is ZalvoTix installed there.
   */
  internal fun quick(f: FoundServer): QuickCheck {
    val host = f.host
    // A ProxyJump host can't be TCP-probed from here; the tunnel decides.
    val open = if (host.proxyJump != null) null
      else runCatching { p.net.tcpOpen(host.address, host.sshPort, 4000) }.getOrDefault(false)
    // A closed port skips the ssh attempt, so keyWorks stays null (unknown).
    if (open == false) return QuickCheck(false, null, null)
    val env = c.agentEnvQuiet() ?: emptyMap()
    // If the ssh run itself throws, only the port result is kept.
    val out = runCatching {
      p.local.run(
        listOf("ssh", "-o", "BatchMode=yes", "-o", "ConnectTimeout=8", "-o",
               "StrictHostKeyChecking=yes", "-o", "PasswordAuthentication=no", "-o", "LogLevel=ERROR",
               "-o", "UpdateHostKeys=no",
               f.alias,
               // `lp-in` is printed whenever the login works, `lp-has` only
               // when zalvotix is installed.
               QUICK),
        env = env, timeoutMs = 15000)
    }.getOrNull() ?: return QuickCheck(open, null, null)
    // lp-in follows a ";", so it prints whether or not zalvotix is found.
    val keyWorks = out.out.contains("lp-in")
    val quickError = if (keyWorks) "" else when {
      // Host-key failures are tested before "Permission denied", so a mistrusted identity is
      // reported as such.
      out.err.contains("Host key verification failed") || out.err.contains("REMOTE HOST IDENTIFICATION") -> "Identity not trusted yet"
      out.err.contains("Permission denied") -> "Key refused"
      out.timedOut || out.err.contains("timed out") -> "No answer"
      else -> out.err.lineSequence().firstOrNull { it.isNotBlank() }?.take(60) ?: ""
    }
    // When the port could not be probed (ProxyJump), a "Permission denied" still proves the server
    // answered, so it counts as open. For example, a ProxyJump host that refuses the key gives
    // open = true and keyWorks = false.
    return QuickCheck(open ?: (keyWorks || out.err.contains("Permission denied")), keyWorks,
      if (keyWorks) out.out.contains("lp-has") else null, quickError)
  }

  /** Import the ticked, not yet imported servers - named from a seed preset
   *  when the alias matches one - then record the found keys, save, and
   *  check each new server. Returns how many servers were added. */
  fun import(): Int {
    val r = result ?: return 0
    // Guards against re-entry while an import is running.
    if (importing) return 0
    importing = true
    try {
      val todo = r.servers.filter { it.ticked && it.addedAs == null }
      val added = todo.map { f ->
        val preset = Seed.preset(f.candidate.alias)
        Server(
          id = newId(),
          name = uniqueName(preset?.name ?: c.prettyName(f.candidate.alias)),
          icon = preset?.icon ?: "server",
          host = f.candidate.host.address,
          sshUser = f.candidate.host.user ?: "root",
          sshPort = f.candidate.host.sshPort,
          sshAlias = f.candidate.alias,
          unlock = f.candidate.unlock?.let {
            Unlock(it.primary, it.address, it.sshPort, it.user ?: "root")
          },
          provider = preset?.provider?.takeIf { it.type != ProviderType.OVH }
            ?: Provider(),
          hostKeys = f.hostKeys,
          sshNames = buildList {
            add(SshName(f.candidate.alias, "yours"))
            f.candidate.host.names.drop(1).forEach { add(SshName(it, "yours")) }
            f.candidate.unlock?.names.orEmpty().forEach {
              add(SshName(it, "yours", "unlock"))
            }
          }
        ).also {
          // Added right away so the next name in this batch sees it.
          c.servers.add(it)
          log.add("Imported ${it.name} (${f.candidate.alias})")
        }
      }
      recordKeys(r, added)
      if (added.isNotEmpty()) {
        // Only set when at least one server was added.
        c.settings = c.settings.copy(keySettled = true)
      }
      // Saves even when nothing was added, since recordKeys may have changed the key bank.
      c.save()
      added.forEach { c.checkOne(it) }
      return added.size
    } finally { importing = false }
  }

  /** A unique display name on this launcher - no two Servers sharing a name. */
  private fun uniqueName(want: String): String {
    // The match ignores case. If "Web" exists, "web" becomes "web 2"; if "Web 2" also exists, it
    // becomes "web 3".
    if (c.servers.none { it.name.equals(want, true) }) return want
    var i = 2
    while (c.servers.any { it.name.equals("$want $i", true) }) i++
    return "$want $i"
  }

  /** Store the found keys in the key bank, each under a scope naming this
   *  device and the key's path on disk. */
  private fun recordKeys(r: PcScanResult, added: List<Server>) {
    val deviceId = c.enroll.deviceId()
    c.enroll.deviceName()
    val newKeys = (r.servers.mapNotNull { it.key } + r.looseKeys)
      .distinctBy { it.path }
    var bank = c.settings.keys
    newKeys.forEach { k ->
      val scope = "pc:$deviceId:${tilde(k.privatePath ?: k.path)}"
      // Each add builds on the previous bank, and settings are written once at the end.
      bank = KeyBank.add(bank, place = scope, found = listOf(k.pub), now = p.now(),
        passphrase = mapOf(k.pub.fp to k.passphrase))
    }
    c.settings = c.settings.copy(keys = bank)
  }

  /** Shorten a path under the home folder to `~/...`. */
  private fun tilde(path: String): String {
    val home = p.local.home()
    // The trailing slash keeps home "/home/u" from shortening "/home/u2/k".
    return if (path.startsWith("$home/")) "~/" + path.removePrefix("$home/") else path
  }

  companion object {

    /**
     * The probe [quick] runs on a server: `lp-in` means the login worked,
     * `lp-has` that zalvotix is installed.
     */
    @Suppress("SpellCheckingInspection")
  const val QUICK = "command -v zalvotix >/dev/null 2>&1 && echo lp-has; echo lp-in"

    // Key file names ssh offers in turn when no IdentityFile is set.
    private val DEFAULT_KEYS = listOf(
      "id_ed25519", "id_ecdsa", "id_ecdsa_sk", "id_ed25519_sk", "id_rsa", "id_dsa"
    )

    /**
     * What [scan] builds, kept pure: the hosts of the ssh config, matched with
     * the keys found in ~/.ssh, their pinned host keys from known_hosts, and
     * the stored server each one already is (if any).
     */
    fun build(
      hosts: List<SshHost>,
      knownHosts: String,
      unlockKnownHosts: String,
      pubs: Map<String, String>,
      files: Map<String, String?>,
      /** Store is the truth; matching uses aliases AND names */
      servers: List<Server>,
      home: String,
      crypto: Crypto,
    ): PcScanResult {
      // A .pub that does not parse is dropped.
      val keys = pubs.mapNotNull { (path, text) ->
        val pub = KeyFacts.parsePub(text, crypto) ?: return@mapNotNull null
        val priv = path.removeSuffix(".pub")
        // The private half sits next to the .pub under the same name.
        val privText = files[priv]
        // encrypted is null when the private file is missing or does not parse.
        val encrypted = privText?.takeIf { KeyFacts.isPrivate(it) }?.let { KeyFacts.parsePrivate(it) }?.encrypted
        FoundKey(path, pub,
          if (privText != null && KeyFacts.isPrivate(privText)) priv else null,
          encrypted)
      }.toMutableList()
      // Private keys with no .pub next to them: their public half comes from
      // the private file itself. Only a file that reads as a private key and
      // parses counts.
      files.forEach { (path, text) ->
        if (text != null && !path.endsWith(".pub") && KeyFacts.isPrivate(text)) {
          // Already paired with a .pub above; skipped to avoid a duplicate.
          if (keys.any { it.privatePath == path }) return@forEach
          val priv = KeyFacts.parsePrivate(text) ?: return@forEach
          val blob = priv.publicBlob ?: return@forEach
          val line = AuthorizedKeysLine.of(blob) ?: return@forEach
          val pub = KeyFacts.parsePub(line, crypto) ?: return@forEach
          keys += FoundKey(path, pub, path, priv.encrypted)
        }
      }
      val kh = KnownHosts.parse(knownHosts)
      val unlockKh = KnownHosts.parse(unlockKnownHosts)
      val candidates = SshConfig.candidates(hosts)
      // The conventional keys ssh offers to hosts that name no IdentityFile.
      val conventional = keys.filter { k -> DEFAULT_KEYS.any {
        k.privatePath?.endsWith("/$it") == true || k.path.endsWith("/$it.pub") } }
      val found = candidates.map { c ->
        val h = c.host
        // A host whose IdentityFile matches no found key gets null, with no fallback. With no
        // IdentityFile, the first conventional key in found order is used.
        val key = keyFor(keys, home, h.identityFile) ?: if (h.identityFile == null) conventional.firstOrNull() else null
        // The stored server this host already is: by its ssh alias, by one of
        // its ssh names, or by the same address and port.
        val own = servers.firstOrNull { s ->
          val via = s.sshAlias
          (via != null && (via == c.alias || via in h.names)) ||
          s.sshNames.any { it.name in h.names } ||
          // A blank address never matches.
          (s.host.isNotBlank() && s.host.equals(h.address, true) &&
           s.sshPort == h.sshPort &&
           // A ProxyJump host is reached through the tunnel, not at h.address.
           h.proxyJump == null)
        }
        // The unlock host's keys: from the known_hosts_unlock file when the
        // config names that file, else from both known-hosts sets.
        val unlockPinned = c.unlock?.let { un ->
          val pins = (if (un.knownHostsFile?.contains("known_hosts_unlock") == true) unlockKh else null)
            ?: (unlockKh + kh)
          KnownHosts.keysFor(pins, un.address, un.sshPort, crypto, un.names)
        }.orEmpty()

        FoundServer(c, key, h.identityFile,
          KnownHosts.keysFor(
            kh,
            h.address,
            h.sshPort,
            crypto,
            h.names + listOfNotNull(h.hostKeyAlias),
          ),
          unlockPinned,
          own?.id)
      }
      val claimed = found.mapNotNull { it.key }.toSet()
        .let { if (candidates.any { c -> c.host.identityFile == null }) it + conventional.toSet() else it }
      // The hashed count covers the main known_hosts only.
      return PcScanResult(found, keys.filterNot { it in claimed }, KnownHosts.hashedCount(kh), configFound = hosts.isNotEmpty())
    }

    /** Expand the user's IdentityFile the way ssh does. */
    private fun expand(home: String, path: String): String = when {
      path.startsWith("~/") -> home + path.substring(1)
      path.startsWith("/") -> path
      else -> "$home/.ssh/${path}" // ssh default: relative to ~/.ssh
    }

    /**
     * Find the found key a host's `IdentityFile` points at (`%d` stands for
     * the home folder), by its private path or its `.pub`.
     */
    private fun keyFor(keys: List<FoundKey>, home: String, identityFile: String?): FoundKey? {
      if (identityFile == null) return null
      // %d is replaced first, so "%d/.ssh/k" becomes the absolute "/home/u/.ssh/k".
      val expanded = expand(home, identityFile.replace("%d", home))
      // An IdentityFile may name the private file or the .pub, and both match.
      return keys.firstOrNull { it.privatePath == expanded || it.path == expanded || it.path == "$expanded.pub" }
    }
  }
}
