package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.model.DnsBack
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.platform.RunResult

// This part switches the web addresses of a server move: it reads the DNS plan, rewrites the
// records that point at the old address, writes them and keeps the list of changes in the move.
// Members used here, declared elsewhere in the class:
//   fun get(id: String): ServerMove?
//   internal fun put(m: ServerMove): ServerMove
//   private fun switchDnsPlain(list: List<String>): Set<String>
//   private suspend fun reverseName(plan: JsonObject?, b: Server)
//   private suspend fun strays(have: List<Rec>, oldIps: List<String>, newIp: String?): List<Rec>
//   private fun ipv4(a: String?): String?
//   internal suspend fun cmd(server: Server, list: List<String>, timeout: Int, s: String? = null): Out
//   private class Rec
class ServerMoveHub(private val controller: Controller) {
  private var dns: MoveDns

  /** The result of one command run on a server. */
  class Out(
    val run: RunResult?,
    val obj: JsonObject?,
    val line: String,
    val dropped: Boolean,
    val noCli: Boolean,
  ) {
    val ok: Boolean get() = obj != null && MoveCli.bool(obj, "ok")
  }

  /** Stops a move at [step] with a message for the user. */
  class Stop(val step: MoveStage, val text: String) : Exception(text)

  /**
   * Switches the web addresses of a move from the old server [a] to the new server [b]. The
   * records to change come from the new server's DNS plan or, without one, from the records
   * wanted for [a]. They are written per domain, and what is needed to move them back is kept
   * in the move.
   */
  private suspend fun switchDns(m0: ServerMove, a: Server, b: Server): ServerMove {
    var m = m0
    val plan = cmd(b, listOf("move", "dns-plan", "--json"), 120)
    val newIp = (if (plan.ok) MoveCli.str(plan.obj, "newAddress") else "").ifBlank { null }
      ?: ipv4(controller.dnsWanted.ipOf(b)) ?: ipv4(b.host)
    val oldIps: List<String> = (if (plan.ok) MoveCli.strings(plan.obj, "oldAddresses") else emptyList())
      .ifEmpty { listOfNotNull(m.oldHost.takeIf { ipv4(it) != null } ?: ipv4(controller.dnsWanted.ipOf(a))) }

    val recs = ArrayList<Rec>()
    /**
     * A "domains" key that is present but empty still counts as the server's own plan, so the
     * fallback below is skipped and the plan's empty list stands.
     */
    if (plan.ok && (MoveCli.list(plan.obj, "domains").isNotEmpty() || plan.obj?.get("domains") != null)) {
      for (domain in MoveCli.list(plan.obj, "domains")) {
        for (record in MoveCli.list(domain, "records")) {
          val state = MoveCli.str(record, "state")
          if (state != "change" && state != "add") continue
          recs += Rec(
            MoveCli.str(domain, "domain"),
            MoveCli.str(record, "name"),
            MoveCli.str(record, "type"),
            MoveCli.str(record, "value").ifBlank { null },
            MoveCli.strings(record, "current"),
            state,
          )
        }
      }
    } else if (newIp != null) {
      // No plan from the server: point the wanted records of the old server at the new address.
      for ((domain, edits) in controller.dnsWanted.wanted(a)) {
        for (edit in edits) {
          // With no old address known, every wanted A record matches and is pointed at the new
          // address.
          if (edit.type == "A" && edit.values.any { oldIps.contains(it) || oldIps.isEmpty() }) {
            recs += Rec(domain, edit.name, "A", newIp, edit.values, "change")
            continue
          }
          if (edit.type == "TXT" && edit.values.any { value -> oldIps.any { value.contains(it) } }) {
            var txt = edit.values.first()
            for (ip in oldIps) txt = txt.replace(ip, newIp)
            recs += Rec(domain, edit.name, "TXT", txt, edit.values, "change")
          }
        }
      }
    }

    /**
     * The move stops only when the plan failed and the fallback found nothing. A good plan that
     * lists no records goes on.
     */
    if (!plan.ok && recs.isEmpty()) {
      val why = MoveCli.error(plan.obj, "").ifBlank { null }?.let { " ($it)" } ?: ""
      throw Stop(MoveStage.SWITCH, "${b.name} did not say which web addresses to switch$why. Nothing was changed. Try again.")
    }
    controller.p.log(
      "move: web addresses to switch: ${recs.size} (the server's own list: ${plan.ok})" +
        recs.joinToString("") { " ${it.name}.${it.domain}/${it.type}" }.take(400)
    )

    val back = ArrayList(m.dnsBack)
    val manual = ArrayList<String>()
    dns.ready()
    reverseName(plan.obj, b)
    /**
     * Strays are added after the log line, so the logged count leaves them out.
     */
    recs += strays(recs, oldIps, newIp)

    // Drop the records that already hold the wanted values.
    for (domain in recs.map { it.domain }.distinct()) {
      if (!dns.canEdit(domain)) continue
      val live = dns.records(domain) ?: continue
      // A record with no wanted values is never dropped here, so deletes always go through.
      recs.removeAll { r ->
        r.domain == domain && switchDnsPlain(r.values ?: listOfNotNull(r.value)).let { want ->
          want.isNotEmpty() &&
            live.firstOrNull { it.name == r.name && it.type == r.type }?.let { switchDnsPlain(it.values) } == want
        }
      }
    }

    for ((domain, rs) in recs.groupBy { it.domain }) {
      val edits = rs.map { r ->
        if (r.value == null) {
          Edit(r.name, r.type, EditMode.DELETE, managed = true, comment = "Moved to ${b.name}")
        } else {
          Edit(r.name, r.type, EditMode.SET, 300, r.values ?: listOf(r.value), true, comment = "Moved to ${b.name}")
        }
      }
      if (!dns.canEdit(domain)) {
        // Domains this tool cannot edit are left to the user.
        for (r in rs) manual += "$domain \u00b7 ${r.name} ${r.type} ${r.value ?: "(remove)"}"
        continue
      }
      val error = dns.write(domain, edits, "Move ${m.name} to ${b.name}")
      if (error != null) {
        throw Stop(
          MoveStage.SWITCH,
          "The web addresses of $domain could not be switched: $error" +
            if (back.size > m.dnsBack.size) " The ones already switched are kept in the move, so Move back puts them right." else ""
        )
      }
      for (r in rs) {
        // An entry kept from an earlier attempt is not replaced, so its "current" values stay
        // those from before the first switch.
        if (back.any { it.domain == domain && it.name == r.name && it.type == r.type }) continue
        back += DnsBack(domain, r.name, r.type, r.current, r.values ?: listOfNotNull(r.value))
      }
      // Saved after each domain, so a later failure still leaves these entries for Move back. The
      // Stop message above relies on this.
      put((get(m.id) ?: m).copy(dnsBack = back.toList()))
    }

    /**
     * If no new address was found, the earlier newHost is kept.
     */
    m = put((get(m.id) ?: m).copy(dnsSwitched = true, dnsBack = back, newHost = newIp ?: m.newHost, dnsManual = manual))
    return m
  }
}
