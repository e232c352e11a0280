/*
 * Keeps this computer's WireGuard devices in settings and each device's private key in the
 * platform secrets store, and adds, rekeys and removes those devices on servers. candidates()
 * decides, per server, whether a device can be added there and whether that goes through the
 * paired app or the SSH helper. add() and addServer() then call addViaApp or addOnServer, and both
 * of those turn the server's answer into a DevicePeer checked by PeerChecks. Server work and key
 * generation run on c.p.io inside c.scope, and progress is written into an AddFlow that the UI
 * observes through Compose state. A device record is saved only once a server has accepted it, and
 * remove() deletes the record and its key only when no server reported an error.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.VpnMade
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.PeerChecks
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.Wg
import org.zalvotix.admin.vpn.WgConfig

/** The computer's private-network devices. The key is made here and put on
 *  each chosen server, either through the paired app or over SSH through
 *  ZalvoTix's helper. One private key is shared by all of a device's
 *  rows (one row per server). */
class DevicesHub(val c: Controller) {

  /**
   * Holds the add that is under way. Each add() call replaces it, and the coroutine then fills in
   * its rows, warnings and done flag.
   */
  var flow: AddFlow? by mutableStateOf(null)

  /**
   * Holds the id of the device to show. It is set after a successful add() or newKey().
   */
  var shown: String? by mutableStateOf(null)

  var mullvadBase: String = "https://api.mullvad.net"

  /**
   * Holds the absolute path of the helper on the server. helperCall puts it into the shell
   * variable H.
   */
  val helper = "/usr/local/lib/zalvotix/zalvotix-adminaccess"

  /** The computer's devices. */
  val devices: List<VpnDevice>
    get() = c.settings.vpnDevices

  /**
   * A device counts for a server while one of its rows points there or a revoke for that server is
   * still pending.
   */
  fun devicesOf(s: Server): List<VpnDevice> =
    devices.filter { d -> d.peers.any { it.serverId == s.id } || d.revokePending.contains(s.id) }

  /** Devices with no row (and nothing pending) on any server still in the list. */
  fun unlinked(): List<VpnDevice> = devices.filter { d ->
    d.peers.none { p -> c.servers.any { it.id == p.serverId } } &&
      d.revokePending.none { sid -> c.servers.any { it.id == sid } }
  }

  /**
   * Writes the whole list. The list given replaces vpnDevices in a copy of the settings, so
   * callers must pass every device they want to keep.
   */
  fun save(list: List<VpnDevice>) {
    c.updateSettings(c.settings.copy(vpnDevices = list))
  }

  /**
   * Works as an upsert by id. The entry with the same id is dropped and the new one is appended,
   * so the device moves to the end of the list.
   */
  fun replace(d: VpnDevice) {
    save(devices.filter { it.id != d.id } + d)
  }

  /** The secrets key of a device's one private key (shared by all its rows). */
  private fun keyId(d: VpnDevice) = "vpnkey:${d.id}"

  /** This computer's private key of a device. */
  fun privateKey(d: VpnDevice): String? = c.p.secrets.get(keyId(d))

  /**
   * Overwrites any earlier key under the same id. newKey relies on this when a device's key
   * changes.
   */
  fun keepPrivateKey(d: VpnDevice, key: String) {
    c.p.secrets.put(keyId(d), key)
  }

  /** A new key the server hasn't confirmed yet. */
  fun keepNewKey(d: VpnDevice, key: String) {
    // The key is stored under the main id with a ":new" suffix, so the key in use is not
    // overwritten before the server confirms the new one.
    c.p.secrets.put("${keyId(d)}:new", key)
  }

  /**
   * Callers drop this copy only after the confirmed key has been kept under the main id.
   */
  fun dropNewKey(d: VpnDevice) {
    c.p.secrets.delete("${keyId(d)}:new")
  }

  /** Per server: can a device be added there, by which road, and if not, why. */
  fun candidates(): List<Candidate> = c.servers.map { s ->
    val st = c.status[s.id]
    val lp = st?.lp
    val paired = s.paired
    // A paired server offering its private network goes through the app,
    // unless this computer has SSH there and isn't just a member.
    if (paired != null && (paired.sections.isEmpty() || "vpn" in paired.sections) &&
      (!c.hasSsh(s) || paired.isMember)) {
      // Holds what the app reported about this server. When it is null nothing is known yet, and
      // the else branch allows the add.
      val info = c.pair.vpn[s.id]
      when {
        info != null && !info.available ->
          Candidate(s, false, "app", "The private network is off on this server.")
        // The app road is refused only when the app says it can't make a device and also lists
        // existing devices.
        info != null && !info.canMake && info.devices.isNotEmpty() ->
          Candidate(s, false, "app", "This computer already has its device there.")
        else -> Candidate(s, true, "app")
      }
    } else when {
      // A member whose server doesn't list "vpn" in its sections gets a reason here instead of
      // falling through to the SSH checks.
      paired != null && paired.isMember ->
        Candidate(s, false, "app", "This server doesn't offer a private network to members.")
      !c.hasSsh(s) ->
        Candidate(s, false, "ssh", "Needs SSH access to the server.")
      // If neither a port nor a peer list is reported, the server has no private network yet. A
      // null st means its status was never fetched.
      lp?.vpnPort == null && lp?.vpnPeers == null ->
        Candidate(s, false, "ssh",
          if (st == null) "Not looked at yet."
          else "No private network yet. It comes with ZalvoTix on this server.")
      // lp can't be null here, because a null lp makes both fields null and the previous branch
      // catches that. A null vpnOn passes, so only an explicit false blocks the add.
      lp!!.vpnOn == false ->
        Candidate(s, false, "ssh",
          "The private network is switched off. Turn it on in the server's panel (Tools, VPN), then add the device.")
      else -> Candidate(s, true, "ssh")
    }
  }

  /** Runs the helper as root, directly or over `sudo -n`. Returns the JSON
   *  answer or the server's error line. */
  fun helperCall(s: Server, args: String): Pair<JsonObject?, String?> {
    // As root (id -u is 0) the helper runs directly. Otherwise sudo -n fails instead of asking for
    // a password, and friendly() maps that failure to its "without a password" message.
    val cmd = "H=$helper; if [ \"\$(id -u)\" = 0 ]; then \"\$H\" $args; else sudo -n \"\$H\" $args; fi"
    // The login waits up to 90 000 ms. If it fails, its error is returned with no JSON.
    val r = c.adopt.login(s, cmd, 90_000)
      .let { (res, e) -> res ?: return Pair(null, e) }
    // The last JSON object line on stdout is the helper's answer.
    val json = r.out.lineSequence().map { it.trim() }
      .lastOrNull { it.startsWith("{") && it.endsWith("}") }
      ?.let {
        // A brace-delimited line that fails to parse, or that isn't an object, leaves json null.
        // The code then falls through to the error-line path.
        try {
          appJson.parseToJsonElement(it) as? JsonObject
        } catch (ex: Exception) {
          null
        }
      }
    if (json != null) return Pair(json, null)
    // Stdout and stderr are joined and trimmed, and the helper's name prefix is stripped. The last
    // non-blank line, cut to 200 characters, becomes the error.
    val line = (r.out + "\n" + r.err).lineSequence().map { it.trim().removePrefix("zalvotix-adminaccess: ") }
      .lastOrNull { it.isNotBlank() }?.take(200) ?: ""
    return Pair(null, when {
      // An exit code of 0 without a readable JSON line gets its own message rather than the raw
      // output.
      r.exit == 0 -> "The server's answer wasn't understood."
      line.isBlank() -> "The server said no."
      else -> line
    })
  }

  /**
   * A blank string counts as missing, so a field holding "" makes peerFrom return null.
   */
  private fun peerStr(j: JsonElement?): String? =
    (j as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }

  /** A printed result as a row, always checked the same way. */
  private fun peerFrom(s: Server, r: JsonObject, via: String): DevicePeer? {
    // Each required field (the server object, name, address, public_key, client_allowed_ips)
    // returns null when missing. config_endpoint is preferred over endpoint, and keepalive is
    // fixed at 25.
    val sv = r["server"] as? JsonObject ?: return null
    val name = peerStr(r["name"]) ?: return null
    val address = peerStr(r["address"]) ?: return null
    val publicKey32 = peerStr(sv["public_key"]) ?: return null
    // PeerChecks.checked can still turn down a complete answer, and that null reaches the caller
    // as "missing parts".
    return PeerChecks.checked(DevicePeer(
      serverId = s.id, remoteName = name, address = address, serverPublicKey = publicKey32,
      endpoint = peerStr(sv["config_endpoint"]) ?: peerStr(sv["endpoint"]),
      lanEndpoint = peerStr(sv["lan_endpoint"]),
      allowedIps = peerStr(sv["client_allowed_ips"]) ?: return null,
      keepalive = 25, mtu = (sv["mtu"] as? JsonPrimitive)?.intOrNull,
      via = via, card = peerStr(r["card"]),
    ))
  }

  /** Adds the device on the server over SSH, from its public key or from a card. */
  fun addOnServer(s: Server, name: String, pub: String, platform: String, card: String?): Pair<DevicePeer?, String?> {
    // A failed check throws IllegalArgumentException. The name, key and card are placed inside
    // single-quoted helper arguments.
    require(Wg.validName(name) && Wg.validKey(pub) && platform in PLATFORMS)
    // The import command sends only the card and the name. pub and platform are checked but not
    // passed on this path.
    val cmd = if (card != null) {
      require(cardRe.matches(card))
      "device import --card '$card' --name '$name' --admin true --apps all --json"
    } else {
      "device add --name '$name' --pubkey '$pub' --platform $platform --admin true --apps all --json"
    }
    // These are vars because the retry below may replace both the answer and the error.
    var (r, e) = helperCall(s, cmd)
    // This computer's own device already there: give it the new key instead.
    if (r == null && card == null && e != null && e.contains("already exists") &&
      name == Wg.nameFrom(c.enroll.deviceName())) {
      val (r2, e2) = helperCall(s, "device set '$name' --pubkey '$pub' --json")
      r = r2
      e = e2
    }
    // An error from either the first call or the retry goes through friendly().
    val j = r ?: return Pair(null, friendly(e))
    val peer = peerFrom(s, j, "ssh") ?: return Pair(null, "The server's answer was missing parts.")
    return Pair(peer, null)
  }

  /**
   * Respectful failure messages for the most common helper/admin shapes.
   */
  internal fun friendly(e: String?): String {
    // A null error gives "No answer.". The checks run in order and the first match wins. The first
    // three compare case-sensitively, the rest use the lowercased text, and an unknown message is
    // returned unchanged.
    val m = e ?: return "No answer."
    val low = m.lowercase()
    return when {
      m.contains("already exists") ->
        "This server already has a device with that name. Choose another name."
      m.contains("can't use this card") ->
        "This server can't use the device's address (it clashes with its own network). Add this device with its own address, or move one server" +
          "'s private network (security vpn renumber)."
      m.contains("no free address") || m.contains("no free addresses") ->
        "This server has no free address left for a device."
      ("firewall" in low) ->
        "The private network needs the firewall on (ufw). Turn it on in the server's panel first."
      "not allowed" in low ||
        "a password is required" in low ->
          "The login can't run ZalvoTix's helper without a password."
      else -> m
    }
  }

  /**
   * A card is "LPDEV1." followed by 10 to 600 letters, digits, underscores or hyphens. matches()
   * needs the whole string to fit, so a card never holds a quote.
   */
  private val cardRe =
    Regex("LPDEV1\\.[A-Za-z0-9_-]{10,600}")

  /** Adds the device on a paired server through the app, waiting a little
   *  while the server is still making it. */
  fun addViaApp(
    s: Server, pub: String, platform: String
  ): Pair<DevicePeer?, String?> {
    val api = c.pair.api
    // This is a var because a later poll may replace the first answer.
    var result: AppResult<VpnMade> = c.pair.onServerPublic(s) { auth, key, extra ->
      api.vpnCreate(auth, key, pub, platform, extra)
    }
    // For a pending answer, vpnPieces is polled six times, two seconds apart, about 12 s in all.
    // All six polls run, a later non-pending answer replaces an earlier one, and failed polls are
    // ignored.
    if (result is AppResult.Ok && result.value.pending) {
      for (i in 0 until 6) {
        c.p.sleep(2000L)
        val pieces = c.pair.onServerPublic(s) { auth, key, extra -> c.pair.api.vpnPieces(auth, key, extra) }
        if (pieces is AppResult.Ok) {
          val made = pieces.value
          if (made != null && !made.pending) result = AppResult.Ok(made)
        }
      }
    }
    // Copying the var into a val lets the when branches smart-cast it.
    val r = result
    return when {
      r is AppResult.Err -> Pair(null, r.message)
      // If it is still pending after all polls, no row is produced for this server.
      r is AppResult.Ok && r.value.pending ->
        Pair(null, "The server is still making it. Try again in a minute.")
      r is AppResult.Ok -> {
        val v = r.value
        // mtu and card are always null on the app road, so app rows never give later servers a
        // card.
        val peer = PeerChecks.checked(DevicePeer(
          serverId = s.id, remoteName = v.name, address = v.address, serverPublicKey = v.serverPublicKey,
          endpoint = v.endpoint, lanEndpoint = v.lanEndpoint, allowedIps = v.allowedIps,
          keepalive = v.keepalive, mtu = null, via = "app", card = null,
        )) ?: return Pair(null, "The server sent private-network details this app does not accept.")
        Pair(peer, null)
      }
      else -> Pair(null, "No answer.")
    }
  }

  /** Adds a device: one key made here, one row per chosen server. The device
   *  is kept only if at least one server took it. */
  fun add(
    rawName: String, platform: String, serverIds: List<String>, mullvadAccount: String = "",
    mullvadCountry: String? = null, person: String? = null, personServer: String? = null,
  ) {
    // The name is normalised first, so the duplicate check, the helper arguments and the saved
    // record all use the same form.
    val name = Wg.nameFrom(rawName)
    val f = AddFlow(name, platform)
    flow = f
    // A duplicate ends the flow at once, before any key is made or server contacted.
    if (devices.any { it.name == name }) {
      f.failed = "You already have a device called $name."
      f.done = true
      return
    }
    val chosen = c.servers.filter { it.id in serverIds }
    // A Mullvad account alone passes this check. The flow then has no rows and ends with the
    // "could not be added anywhere" message.
    if (chosen.isEmpty() && mullvadAccount.isBlank()) {
      f.failed = "Pick at least one server."
      f.done = true
      return
    }
    // Rows follow the order of c.servers, not the order of serverIds.
    for (server in chosen) f.rows.add(FlowRow(server.id, server.name))
    c.scope.launch {
      // One key pair is made for every server. Only the public half leaves this computer.
      val keys = withContext(c.p.io) { Wg.generate(c.p.crypto) }
      val peers = ArrayList<DevicePeer>()
      // The first server's card lets the others give the device the same address.
      var card: String? = null
      for (row in f.rows) {
        // This assumes the server is still listed. first() throws if it was removed while the loop
        // ran.
        val server = c.servers.first { it.id == row.serverId }
        row.state = RowState.WORKING
        // Candidates are recomputed for each row, so a status change during the loop is seen.
        val cand = candidates().first { it.server.id == server.id }
        if (!cand.ok) {
          row.state = RowState.SKIPPED
          row.message = cand.why ?: ""
          continue
        }
        val (peer, err) = withContext(c.p.io) {
          if (cand.via == "app") addViaApp(server, keys.publicKey, platform)
          else addOnServer(server, name, keys.publicKey, platform, card)
        }
        if (peer == null) {
          row.state = RowState.FAILED
          row.message = err ?: ""
        } else {
          peers.add(peer)
          row.state = RowState.DONE
          row.message = "Address ${peer.address}" + (if (peer.endpoint == null && peer.lanEndpoint == null)
            ". It has no public address yet, so the config has no endpoint: set up a LibreConnect relay or a port forward on that server."
          else "")
          // Only the first card seen is kept, so every later SSH row imports with that same card.
          if (card == null) card = peer.card
        }
      }
      // When no server took the device, nothing is saved and the private key is dropped with the
      // local variable.
      if (peers.isEmpty()) {
        val bad = f.rows.firstOrNull { it.message.isNotBlank() }
        // A single-row flow shows that row's message alone. Otherwise the first row with a message
        // is prefixed with its server name, and skipped rows count too.
        f.failed = bad?.let { if (f.rows.size == 1) it.message else "${it.name}: ${it.message}" }
          ?: "The device could not be added anywhere. Nothing was kept."
        f.done = true
        return@launch
      }
      // The device is saved before person linking, so a later linking warning never undoes the
      // add.
      val device = VpnDevice(newId(), name, platform, keys.publicKey, c.p.now(), peers, null)
      keepPrivateKey(device, keys.privateKey)
      replace(device)
      f.device = device
      shown = device.id
      val warnings = ArrayList<String>()
      // Linking goes only through a row added over SSH, and only when LpCli.plain accepts the
      // name. A non-zero exit becomes a warning.
      if (person != null && personServer != null && LpCli.plain(person)) {
        val server = c.servers.firstOrNull { it.id == personServer }
        val peer = peers.firstOrNull { it.serverId == personServer && it.via == "ssh" }
        if (server != null && peer != null) {
          val r = c.health.lp(server, arrayOf("security", "device", "person", peer.remoteName, person), 60)
          if (r.exit != 0) {
            warnings.add("The device was added, but ${server.name} wouldn't link it to " +
              "$person. Set it again from the device's row.")
          }
        }
      }
      // Lists are refreshed only on servers with SSH, and runCatching swallows any error there.
      for (server in chosen.filter { c.hasSsh(it) }) {
        runCatching {
          c.peopleHub.loadDevices(server)
          if (person != null) c.peopleHub.load(server)
        }
      }
      // Overlap warnings come first, followed by the linking warnings.
      f.warnings = WgConfig.overlaps(device, c.servers.associate { it.id to it.name }) + warnings
      f.done = true
    }
  }

  fun config(d: VpnDevice, home: Set<String> = emptySet()): String? {
    // This returns null when no private key is stored, and callers show "no key" messages for that
    // case.
    val key = privateKey(d) ?: return null
    return WgConfig.build(d, key, c.servers.associate { it.id to it.name }, home)
  }

  /**
   * The normalised name is cut to 15 characters and ".conf" is appended.
   */
  fun fileName(d: VpnDevice): String = Wg.nameFrom(d.name).take(15) + ".conf"

  /**
   * done receives the tunnel platform's message, or the missing-key message at once when there is
   * no config.
   */
  fun addToThisComputer(d: VpnDevice, done: (String) -> Unit) {
    val conf = config(d)
    if (conf == null) {
      done("This device has no key for that connection.")
      return
    }
    c.scope.launch {
      val msg = withContext(c.p.io) { c.p.tunnels.add(fileName(d), conf) }
      done(msg)
    }
  }

  /** Hands the config to the WireGuard app, or sends the user to install it. */
  fun handOff(d: VpnDevice): String {
    val conf = config(d) ?: return "This device has no key for that connection."
    // If the WireGuard app is missing, its F-Droid page is opened and nothing is handed off.
    if (!c.p.launcher.installed("com.wireguard.android")) {
      c.openUrl("https://f-droid.org/packages/com.wireguard.android/", false)
      return "Install WireGuard, then come back and add it."
    }
    return if (c.p.launcher.handOff(fileName(d), "application/x-wireguard-config", conf, "com.wireguard.android"))
      "Opened in WireGuard: choose Create tunnel."
    else "WireGuard did not take it. Use the QR code instead."
  }

  /**
   * Each row is revoked by its own road. A row whose server is no longer listed counts as removed,
   * with a null error.
   */
  fun remove(d: VpnDevice, done: (Revoke) -> Unit = {}) {
    c.scope.launch {
      val results = withContext(c.p.io) {
        d.peers.map { peer ->
          val server = c.servers.firstOrNull { it.id == peer.serverId }
          val error: String? = when {
            server == null -> null
            peer.via == "ssh" -> helperCall(server, "device remove '${peer.remoteName}' --json")
              .let { (j, e) -> if (j == null) friendly(e) else null }
            else -> {
              val r = c.pair.onServerPublic(server) { auth, key, extra ->
                c.pair.api.revokeDevice(auth, key, peer.remoteName, extra)
              }
              (r as? AppResult.Err)?.message
            }
          }
          // The label falls back to the server id when the server is gone.
          Pair(server?.name ?: peer.serverId, error)
        }
      }
      val revoke = Revoke(results)
      // Any failure keeps both the record and the key, so the removal can be run again.
      if (revoke.failed.isEmpty()) {
        save(devices.filter { it.id != d.id })
        c.p.secrets.delete(keyId(d))
      }
      done(revoke)
    }
  }

  /**
   * The device's existing public key is reused, so its private key stays the same. SSH servers get
   * the first card among the device's rows.
   */
  fun addServer(d: VpnDevice, serverId: String, done: (String?) -> Unit = {}) {
    val server = c.servers.firstOrNull { it.id == serverId }
    if (server == null) {
      done("That server isn't in the list.")
      return
    }
    val cand = candidates().first { it.server.id == server.id }
    if (!cand.ok) {
      done(cand.why)
      return
    }
    c.scope.launch {
      val (peer, err) = withContext(c.p.io) {
        if (cand.via == "app") addViaApp(server, d.publicKey, d.platform)
        else addOnServer(server, d.name, d.publicKey, d.platform, d.peers.firstNotNullOfOrNull { it.card })
      }
      // An existing row for this server is replaced, not duplicated. done gets null when the add
      // succeeded.
      if (peer != null) replace(d.copy(peers = d.peers.filter { it.serverId != server.id } + peer))
      done(err)
    }
  }

  /** The device that holds the row called [name] on that server, if any. */
  fun heldHere(s: Server, name: String): VpnDevice? =
    devices.firstOrNull { d -> d.peers.any { it.serverId == s.id && it.remoteName == name } }

  /** Makes a new key for a device on one server. Returns null when done,
   *  else what went wrong. */
  suspend fun newKey(s: Server, name: String, platform: String?, replaceHeld: Boolean = false): String? {
    // The checks run in order and return a message before any key is generated.
    if (!Wg.validName(name)) return "That device name can't be used here."
    val held = heldHere(s, name)
    if (held != null && !replaceHeld) return "$name's key is on this device: refresh it on its card."
    // The rekeyed record keeps only this server's row, so a device with rows elsewhere would lose
    // them.
    if (held != null && held.peers.any { it.serverId != s.id }) {
      return "$name is on more than one server. Ask it to refresh its key instead."
    }
    val keys = withContext(c.p.io) { Wg.generate(c.p.crypto) }
    // Reusing the held id makes replace() overwrite the old record.
    val id = held?.id ?: newId()
    // The platform is taken from the held device first, then from the argument if it is in
    // PLATFORMS, and otherwise becomes "other".
    val plat = held?.platform ?: platform?.takeIf { it in PLATFORMS } ?: "other"
    val pending = VpnDevice(id, name, plat, keys.publicKey, c.p.now())
    // Kept until the server confirms, so a key it took is never lost.
    keepNewKey(pending, keys.privateKey)
    val (j, e) = withContext(c.p.io) {
      helperCall(s, "device set '$name' --pubkey '${keys.publicKey}' --json")
    }
    // The message names the secrets entry, "vpnkey:<id>:new", under which the unconfirmed key
    // stays.
    if (j == null) {
      return friendly(e) + " If " + name +
        "'s key did change on the server, the new key made here is kept on this device as \"" +
        keyId(pending) + ":new\"."
    }
    val peer = peerFrom(s, j, "ssh")
      ?: return "The server changed the key but its answer was missing parts. Make a new key again."
    val now = c.p.now()
    // keyChangedAt marks the rekey. The held device's deviceId is carried over on the next line.
    var device = VpnDevice(id, name, plat, keys.publicKey, now, listOf(peer), keyChangedAt = now)
    held?.deviceId?.let { device = device.copy(deviceId = it) }
    // The key is kept under the main id first, and only then is the ":new" copy dropped, so an
    // interruption still leaves a stored key.
    keepPrivateKey(device, keys.privateKey)
    dropNewKey(device)
    replace(device)
    shown = device.id
    c.users.log(s, "Made a new VPN key for $name")
    return null
  }

  companion object {
    /**
     * These are the accepted platform values. addOnServer requires one of them, and newKey maps
     * anything else to "other".
     */
    val PLATFORMS = setOf("android", "ios", "windows", "macos", "linux", "other")
  }

  /** Per server: its name and, if it failed, why. */
  class Revoke(val results: List<Pair<String, String?>>) {
    /**
     * This is recomputed on every read. A server failed when its message is non-null.
     */
    val failed: List<Pair<String, String?>>
      get() = results.filter { it.second != null }
  }
}
