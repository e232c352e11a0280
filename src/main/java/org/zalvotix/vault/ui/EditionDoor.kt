package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.CallerFacts
import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.admin.vpn.EditionAccess
import org.zalvotix.admin.vpn.PendingAllows
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultWire

/**
 * The door on the phone: who may speak to this server at all, and what is
 * asked of an app not yet allowed.
 *
 * The pair's own apps go straight through; every other caller is judged by
 * [EditionAccess] against the apps already allowed.
 */
class EditionDoor(
    private val store: AllowedAppsFile,
    val pending: PendingAllows,

    /** The pair's own phone app — see [OwnApps.phone]. */
    private val stockPkg: String,
    private val stockCert: String,

    /** Every certificate the pair signs with. A single-key install passes
     * just [stockCert]. */
    private val stockCerts: Set<String> = setOf(stockCert),

    /** Every app of the pair's own and the certificates each carries. */
    private val ownApps: List<OwnApp> =
        listOf(OwnApp("ZalvoTix", stockPkg, stockCerts, "", "")),
) {
    /** Whether the caller is one of the pair's own apps. */
    fun isStock(
        callingPackage: String?, uid: Int, facts: CallerFacts,
    ): Boolean = own(callingPackage, uid, facts) != null

    /** The pair's own app the caller is, or null — see [OwnApps.phone]. */
    fun own(callingPackage: String?, uid: Int, facts: CallerFacts): OwnApp? =
        OwnApps.phone(callingPackage, uid, facts, ownApps)

    /**
     * One request's answer. A caller the door stays closed to gets the
     * refusal or the question; everyone else is handed to [ControlHandler],
     * with the pair's own apps answered as the owner.
     */
    fun answer(
        callingPackage: String?, uid: Int, pid: Int,
        facts: CallerFacts, method: String?, json: String?,
        port: () -> ControlPort,
        labelOf: (String) -> String? = { null },
    ): String {
        // Only a closed door returns early. An open door falls through to the handler with no
        // caller, so the request is not answered as the owner.
        val own = own(callingPackage, uid, facts)
        if (own == null) (check(callingPackage, uid, facts, json, labelOf) as? Door.Closed)
            ?.let { return VaultWire.reply(it.reply) }
        // A Caller is built only for the pair's own apps. Every other caller reaches the handler
        // as null.
        return ControlHandler(port()).handle(
            method, json,
            own?.let { Caller(true, pid, callingPackage.orEmpty(), true, it.name) },
        )
    }

    /** The gate and the question, taken apart from the answering so they can
     * be checked without a port. */
    fun check(
        callingPackage: String?, uid: Int, facts: CallerFacts, json: String?,
        labelOf: (String) -> String? = { null },
    ): Door {
        // The requested edition is read before the stock check. Only the verdict below uses it.
        val wants = VaultWire.parseRequest(json)?.edition
        // This repeats the own-app test because check can be called on its own, without answer.
        if (isStock(callingPackage, uid, facts)) return Door.Open
        return when (val v = EditionAccess.phone(callingPackage, uid, facts, store.all(), wants, stockPkg, stockCert, labelOf)) {
            is EditionAccess.Verdict.Stock, is EditionAccess.Verdict.Allowed -> Door.Open
            EditionAccess.Verdict.Refused ->
                Door.Closed(VaultReply(false, "refused"))
            is EditionAccess.Verdict.Unknown -> {
                // A question is only opened when the verdict asks for one.
                val token = if (v.ask) pending.open(v.who) else null
                // Waiting covers a question opened just now and one already open for this key.
                val waiting = token != null || pending.waitingFor(v.who.key)
                // Declined is reported only when no question is waiting, so an open question wins.
                val ignored = !waiting && pending.declinedNow(v.who.key)
                val state = if (waiting) "waiting" else if (ignored) "declined" else null
                Door.Closed(VaultReply(
                    false, "not-allowed",
                    allowToken = token,
                    allowState = state,
                ))
            }
        }
    }

    /** The question, for the client to read at the moment it takes the door. */
    fun question(token: String): Candidate? = pending.peek(token)

    /** Allows the asking app only if it still carries the certificate the
     * question was opened for. */
    fun allow(token: String, facts: CallerFacts, now: Long): Boolean {
        // The token is taken before the certificate is checked. A mismatch still uses up the
        // question.
        val who = pending.accept(token) ?: return false
        // Fingerprints compare without case. An app re-signed since the question opened is not
        // allowed.
        if (who.fingerprint.lowercase() !in facts.certsOf(who.key).map { it.lowercase() }) return false
        store.allow(who, now)
        return true
    }

    fun notNow(token: String) = pending.decline(token)
}
