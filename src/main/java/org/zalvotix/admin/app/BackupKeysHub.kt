package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlin.io.encoding.Base64
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.status.SshMode
import org.zalvotix.admin.vpn.Wg

/**
 * Keeps a copy of each eligible server's backup keys in **LibreVault**, fetched over SSH, and
 * tracks per server how far that has got.
 *
 * The keys arrive sealed to a one-time public key, are stored in the vault, read back, and only
 * then acknowledged to the server.
 */
class BackupKeysHub(
  private val c: Controller,
) {

  /** What the list row says, per server id. */
  val state = mutableStateMapOf<String, KeptState>()

  /** Servers with a poll in flight. */
  private val busy = HashSet<String>()

  /** When each server was last polled. */
  private val last = HashMap<String, Long>()

  /** Milliseconds between polls of a server whose keys are kept. */
  var keptEveryMs: Long = 30 * 60_000

  /** Milliseconds between polls of a server whose keys are not kept yet. */
  var missingEveryMs: Long = 10 * 60_000

  /** Drops what is known about server [id]. */
  fun forget(id: String) {
    state.remove(id)
    // Clearing the stamp lets the next poll of this id run at once.
    last.remove(id)
  }

  // ── eligibility ────────────────────────────────────────────────────────────────────────────

  /**
   * Only servers online over SSH that run ZalvoTix are asked. Servers paired as a member and
   * backup servers are left out.
   */
  private fun eligible(s: Server): Boolean = c.hasSsh(s) &&
    c.reach[s.id] == Reach.ONLINE &&
    c.sshMode[s.id] == SshMode.OK &&
    // Only a known "no" stops us here; an unknown answer is settled by the capabilities below.
    s.runsZalvoTix != false && s.paired?.isMember != true &&
    !c.backupServers.isBackupServer(s) &&
    (s.runsZalvoTix == true || c.caps.of(s)?.lp == true)

  // ── the vault ──────────────────────────────────────────────────────────────────────────────

  /** The copy kept in the vault for [serverId], or `null` when there is none or the vault is not available. */
  fun read(serverId: String): KeptKeys? {
    if (!c.secretsAvailable) return null
    val raw = c.secrets.get(SecretKind.COMPANY_KEY, vaultId(serverId)) ?: return null
    return decode(raw)
  }

  // The copy is stored as one JSON value, so the whole set of keys lives in a single vault row.

  /** @see decode */
  fun encode(s: Server, at: Long, items: List<EscrowItem>): String = buildJsonObject {
    put("v", 1)
    put("server", s.id)
    put("name", s.name)
    put("at", at)
    put("items", JsonArray(items.map { item ->
      buildJsonObject {
        put("id", item.id)
        put("secret", item.secret)
        put("fields", JsonObject(item.fields.mapValues { JsonPrimitive(it.value) }))
      }
    }))
  }.toString()

  /**
   * Read a copy back. `null` when the text is not a copy with a server id and at least one item.
   * An item without a plain id, or without a secret, is dropped without the whole copy failing.
   */
  fun decode(text: String): KeptKeys? {
    // Unparseable text, or JSON that is not an object, gives null instead of throwing.
    val o = runCatching { appJson.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return null
    val serverId = (o["server"] as? JsonPrimitive)?.contentOrNull ?: return null
    val items = (o["items"] as? JsonArray).orEmpty().mapNotNull { el ->
      val it = el as? JsonObject ?: return@mapNotNull null
      // Items failing plainId are skipped, matching what copy would have refused to store.
      val id = (it["id"] as? JsonPrimitive)?.contentOrNull?.takeIf(EscrowRead::plainId) ?: return@mapNotNull null
      val secret = (it["secret"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
      val fields = (it["fields"] as? JsonObject).orEmpty()
        .mapNotNull { (k, v) -> (v as? JsonPrimitive)?.contentOrNull?.let { str -> k to str } }
        .toMap()
      EscrowItem(id, secret, fields)
    }
    // A copy left with no usable item reads as no copy, so poll treats it like an empty vault row.
    if (items.isEmpty()) return null
    return KeptKeys(
      serverId = serverId,
      name = (o["name"] as? JsonPrimitive)?.contentOrNull.orEmpty(),
      at = (o["at"] as? JsonPrimitive)?.longOrNull ?: 0L,
      items = items,
    )
  }

  // ── asking the servers, keeping what they send ─────────────────────────────────────────────

  fun lineOf(s: Server): KeptState? = state[s.id]

  /**
   * Is there anything to send, and is the vault keeping it?
   *
   * The poll order is: ask → nothing to keep → we already have the copy and the server calls it
   * current → else fetch.
   */
  suspend fun poll(s: Server, force: Boolean = false) {
    if (c.demo) return
    if (!eligible(s)) return
    if (s.id in busy) return
    val now = c.p.now().toLong()
    val copied = state[s.id]
    // KEPT waits 30 × 60 000 = 1 800 000 ms; any other state, or none, waits 600 000 ms.
    val quiet = if (copied?.kind == KeptState.Kind.KEPT) keptEveryMs else missingEveryMs
    // Unless forced, a server is asked again only once [quiet] has passed.
    if (!force && now - (last[s.id] ?: 0L) < quiet) return
    // Stamped before the vault check and the SSH call, so a failed or vault-less poll also waits
    // out the full interval. With no stamp, 0 is used and the first poll goes ahead.
    last[s.id] = now

    if (!c.secretsAvailable) {
      // No vault to put the keys in, so nothing is fetched.
      state[s.id] = KeptState(KeptState.Kind.NEEDS_VAULT, note = LibreVaultNeeded.waitLine(c))
      return
    }

    // One poll in flight per server.
    busy += s.id
    try {
      val escrow = askStatus(s)
      if (escrow == null) {
        state[s.id] = KeptState(KeptState.Kind.UNAVAILABLE, note = "${s.name} can't copy its backup keys yet. It needs a newer ZalvoTix.")
        return
      }
      if (escrow.items == 0) {
        // No backup place yet, so there is nothing to keep.
        state[s.id] = KeptState(KeptState.Kind.NOTHING, note = "No backup place is set up on ${s.name} yet.")
        return
      }

      val kept = read(s.id)
      if (escrow.state == "current" && kept != null) {
        // The server counts its copy as delivered and the vault still has it.
        state[s.id] = KeptState(KeptState.Kind.KEPT, kept.at)
        return
      }
      // Falls through to a fresh copy only when the vault says for sure the row is absent. A vault
      // that merely can't be read must not trigger a new export over a copy the server counts as
      // delivered.
      if (
        escrow.state == "current" &&
        kept == null &&
        !c.secrets.isAbsent(SecretKind.COMPANY_KEY, vaultId(s.id))
      ) {
        // The server counts its copy as delivered, yet the vault gives nothing back and can't say
        // it is absent: wait for LibreVault.
        state[s.id] = KeptState(KeptState.Kind.NEEDS_VAULT, note = LibreVaultNeeded.waitLine(c))
        return
      }

      // CHECKING is shown only when nothing is known yet, so a known row doesn't flicker while the
      // copy runs.
      if (state[s.id] == null) state[s.id] = KeptState(KeptState.Kind.CHECKING)
      val refused = copy(s)
      // A failed re-copy never downgrades a row already showing KEPT from an earlier poll, so an
      // older good copy still reads as kept.
      if (refused != null && state[s.id]?.kind != KeptState.Kind.KEPT) {
        state[s.id] = when {
          // The copy failed because of the vault.
          LibreVaultNeeded.isWaiting(c, refused) ->
            KeptState(KeptState.Kind.NEEDS_VAULT, note = refused)
          // The server did not send them, or the copy did not complete.
          else -> KeptState(KeptState.Kind.NOT_YET, note = refused)
        }
      }
    } finally {
      // Cleared in finally, so a thrown error or cancellation doesn't leave the server blocked
      // from future polls.
      busy -= s.id
    }
  }

  private suspend fun askStatus(s: Server): EscrowStatus? =
    EscrowRead.status(c.caps.run(s, LpCli.script(arrayOf("backup", "escrow", "status"), 60), 80).out)

  /**
   * Obtain the server's keys and keep them — end to end.
   *
   * The server seals the keys to a one-time public key made here. After opening them, the copy is
   * stored in the vault, read back, and **only then** acknowledged to the server.
   *
   * Returns `null` on success, otherwise the line to show.
   */
  suspend fun copy(s: Server): String? {
    if (!c.secretsAvailable) return LibreVaultNeeded.line(c.secrets.status)

    // A one-time X25519 key pair for this transfer.
    val mine = Wg.generate(c.p.crypto)
    val myPriv = Base64.decode(mine.privateKey)
    val myPub = Base64.encode(c.p.crypto.x25519Public(myPriv))

    // Only the public half is sent; the private half stays in this process to open the sealed
    // reply.
    val ex = c.caps.run(s, LpCli.script(arrayOf("backup", "escrow", "export", "--to", myPub), 80), 95)
    if ("lp-no-cli" in ex.out) return "ZalvoTix isn't on ${s.name}."
    EscrowRead.refusal(ex.out)?.let { return it }
    val (copyId, sealed) = EscrowRead.sealedOf(ex.out) ?: return "${s.name} did not send its backup keys."
    val key = EscrowRead.open(c.p.crypto, myPriv, sealed) ?: return "The copy from ${s.name} did not open. Try again."
    val bundle = EscrowRead.bundle(copyId, key) ?: return "The copy from ${s.name} was not in the shape expected."
    val items = bundle.items

    // An empty copy or an item this app can't read stops the whole copy.
    if (items.isEmpty()) return "${s.name} sent a backup key this app doesn't know."
    // Same plainId rule that decode applies, but here one unknown id refuses the whole copy
    // instead of dropping that item.
    if (items.any { !EscrowRead.plainId(it.id) }) return "${s.name} sent a backup key this app doesn't know."

    val at = c.p.now().toLong()
    // The same `at` goes into the stored copy and into the KEPT row.
    val copyText = encode(s, at, items)
    if (!c.secrets.save(SecretKind.COMPANY_KEY, vaultId(s.id), copyText)) {
      // The vault did not keep it.
      return if (LibreVaultNeeded.refusedForSure(c)) LibreVaultNeeded.line(c.secrets.status)
        else LibreVaultNeeded.waitLine(c)
    }
    // Read it straight back; the server is told nothing unless the vault returns exactly this copy.
    if (c.secrets.get(SecretKind.COMPANY_KEY, vaultId(s.id)) != copyText) {
      return "LibreVault did not keep the copy. Nothing was marked as copied."
    }

    // The copy id goes into the ack command, so only plain hex is accepted.
    if (!Regex("[0-9a-f]{16}").matches(copyId)) return "${s.name} sent a copy id this app doesn't know."
    val ack = c.caps.run(s, LpCli.script(arrayOf("backup", "escrow", "ack", copyId), 60), 80)
    // The ack reply is read as a status, and only a "current" state counts as confirmed.
    if (EscrowRead.status(ack.out)?.state != "current") {
      return EscrowRead.refusal(ack.out) ?: "${s.name} did not confirm the copy."
    }
    state[s.id] = KeptState(KeptState.Kind.KEPT, at)
    return null
  }

  /** Polls now, ignoring the polling interval. */
  fun keepNow(s: Server) {
    c.scope.launch {
      // Force skips only the interval; eligibility, the vault check and the busy guard still
      // apply.
      val before = state[s.id]
      if (before?.kind != KeptState.Kind.KEPT) state[s.id] = KeptState(KeptState.Kind.CHECKING)
      try {
        poll(s, force = true)
      } finally {
        // A poll that returned early leaves the row as it was before.
        if (state[s.id]?.kind == KeptState.Kind.CHECKING) {
          if (before == null) state.remove(s.id) else state[s.id] = before
        }
      }
    }
  }

  // ── what the list row and the card say, in one place ───────────────────────────────────────

  /** What this computer can say about a server's key backups. `true` = all is well, `false` = needs doing, `null` = unknown. */
  fun words(s: Server): Pair<String, Boolean?>? = when (val k = state[s.id]) {
    null -> null
    else -> when (k.kind) {
      KeptState.Kind.KEPT -> "Backup keys kept in LibreVault" to true
      KeptState.Kind.NOT_YET -> "Backup keys not kept yet" to false
      KeptState.Kind.NEEDS_VAULT -> "Backup keys wait for LibreVault" to null
      KeptState.Kind.UNAVAILABLE -> "Backup keys can't be kept yet" to false
      KeptState.Kind.CHECKING -> "Keeping the backup keys…" to null
      // No words at all, so the row says nothing about backup keys.
      KeptState.Kind.NOTHING -> null
    }
  }

  companion object {
    /** The vault key for [serverId]'s copy. */
    fun vaultId(serverId: String): String = "backupkeys:$serverId"
  }
}
