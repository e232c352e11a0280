package org.zalvotix.admin.app

import kotlinx.coroutines.delay
import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.PubKey
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.platform.Platform

/**
 * Records the public keys that the product's own apps hand over, and asks the person before one is
 * added to a server's logins. A recorded key is filed in the key bank under an `app:<name>` place.
 */
class AppKeysHub(private val controller: Controller) {

  private val p: Platform get() = controller.p

  /** The word this device goes by in key names: a battery means a laptop. */
  fun device(): String {
    val battery = p.local.exists("/sys/class/power_supply/BAT0") ||
      p.local.exists("/sys/class/power_supply/BAT1")
    return deviceWord(p.device.kind, battery)
  }

  /** Fingerprints of every recorded key that belongs to one of the apps. */
  fun fingerprints(): Set<String> =
    controller.settings.keys.filter { r -> r.places.any { it.startsWith("app:") } }.map { it.fp }.toSet()

  /**
   * Records a key that [app] hands over, without touching any server. Returns null once the key is
   * recorded, or the line that goes to the screen.
   */
  fun own(app: String, publicLine: String): String? {
    val pub = plainKey(publicLine, p.crypto)
      ?: return "That isn't a public key."
    record(pub, appName(app))
    return null
  }

  /**
   * Asks the person, in Setup, to add [app]'s key to the logins of the server [serverId], waits for
   * the answer and records the key once it is on the server.
   *
   * Returns null once the key is recorded, or the one line that goes to the screen.
   */
  suspend fun allow(serverId: String, publicLine: String, app: String): String? {
    val server = controller.servers.firstOrNull { it.id == serverId }
      ?: return "That server isn't in the ${Brand.name} app."
    if (server.paired?.isMember == true)
      return "${server.name} isn't one you look after."
    if (!controller.hasSsh(server))
      return "The ${Brand.name} app has no login for ${server.name} yet."
    val pub = plainKey(publicLine, p.crypto)
      ?: return "That isn't a public key."
    val who = appName(app)
    val keyName = name(who, device())
    val line = "${pub.type} ${pub.body} ${label(server.name, device(), who)}"

    // Already on the server: only the record is missing.
    if (onServer(server, pub.fp)) {
      record(pub, who)
      return null
    }
    // One question at a time: an open question is answered, not replaced.
    val open = controller.adopt.change
    if (open?.phase == ChangePhase.PREVIEW || open?.phase == ChangePhase.RUNNING)
      return "Another question is waiting in the ${Brand.name} app. Answer it first."

    var result: String? = "Not allowed."
    val detail = listOf(
      "$keyName asked for its key to be added to ${server.name}'s logins. The key can log in as " +
        "${server.sshUser.ifBlank { "the server's admin" }}.",
      "Only its public half is sent, next to the keys already there, as " +
        "${label(server.name, device(), who)}.",
      "Fingerprint ${pub.fp}",
    )
    // Run once the person says yes: adds the line on the server and, if that worked, records the key.
    val adopted = PendingChange(
      serverId = server.id,
      stepId = "allow-app-key",
      title = "Let $keyName log in to ${server.name}",
      lines = detail,
      keeps = "Every key already on the server stays. You can take this one off again from the " +
        "SSH keys page.",
      confirm = "Allow it",
      run = { _ ->
        val twin = controller.bank.addKeyLine(server, line)
        if (twin == null) {
          result = null
          record(pub, who)
        }
        twin
      },
    )
    controller.adopt.propose(adopted)
    controller.openSection(server, ServerSection.SETUP)
    controller.say("$keyName is asking to log in to ${server.name}. Look at Setup to say yes or no.")

    // Poll every 500 ms until the question is answered or dropped, at most 360 times.
    val deadline = 360
    var tick = 0
    while (tick < deadline && controller.adopt.change === adopted &&
      adopted.phase != ChangePhase.DONE && adopted.phase != ChangePhase.FAILED
    ) {
      delay(500)
      tick++
    }
    if (controller.adopt.change === adopted && adopted.phase == ChangePhase.PREVIEW) {
      controller.adopt.cancel()
      return "Nobody answered in time, so nothing was added."
    }
    if (adopted.phase == ChangePhase.DONE) return null
    if (adopted.phase == ChangePhase.FAILED)
      return adopted.message.ifBlank { "${server.name} refused the key. Nothing was added." }
    return result
  }

  /** Files [pub] in the key bank under [app]'s place and marks it as made by that app. */
  private fun record(pub: PubKey, app: String) {
    val keyName = name(app, device())
    val now = p.now().toLong()
    controller.editSettings { s ->
      s.copy(keys = KeyBank.add(s.keys, "app:${app.lowercase()}", listOf(pub), now).map { k ->
        if (k.fp != pub.fp) k else k.copy(
          state = app, name = keyName, note = "Made by $app",
          device = k.device.ifBlank { keyName }, mine = true,
          addedAt = k.addedAt.takeIf { it > 0 } ?: now,
        )
      })
    }
    controller.secretsRev++
  }

  /** Whether [fp] is among the keys last reported for [server]. */
  private fun onServer(server: Server, fp: String): Boolean =
    controller.settings.keyFacts[server.id]?.keys?.values?.any { fp in it } == true

  companion object {
    private val APPS = mapOf("librevault" to "LibreVault")

    /** The display name of an app as it spells itself; unknown names fall back to LibreVault. */
    fun appName(raw: String?): String = APPS[raw?.trim()?.lowercase()] ?: "LibreVault"

    fun deviceWord(kind: String?, battery: Boolean): String =
      if (kind == "android" || kind == "") "phone" else if (battery) "laptop" else "computer"

    fun name(app: String, device: String): String = "$app on this $device"

    /** The comment put after a key line: lower-case letters and digits, words joined by dashes. */
    fun label(server: String, device: String, app: String): String =
      listOf(server, device, app).joinToString("-") { w ->
        w.lowercase().map { if (it in 'a'..'z' || it in '0'..'9') it else '-' }.joinToString("")
          .replace(Regex("-+"), "-").trim(*charArrayOf())
      }.replace(Regex("-+"), "-").trim(*charArrayOf()).take(80)

    /** Parses a single-line public key; null for anything else. */
    fun plainKey(line: String, crypto: Crypto): PubKey? {
      val s = line.trim()
      if (s.isEmpty() || '\n' in s || '\r' in s) return null
      if (!Regex("").matches(s)) return null
      return KeyFacts.parsePub(s, crypto)
    }
  }
}
