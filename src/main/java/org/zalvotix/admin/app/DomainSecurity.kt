package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.domains.DesecHost
import org.zalvotix.admin.domains.DnsException
import org.zalvotix.admin.domains.DnssecInfo
import org.zalvotix.admin.domains.DsRegistrar
import org.zalvotix.admin.domains.ScopedToken

/**
 * Per-domain DNSSEC fingerprint and key controls. Shared state (inventory, live checks) stays in
 * the parent hub; this keeps only the fingerprint- and key-specific state.
 */
class DomainSecurity(private val c: Controller, private val hub: DomainsHub) {

    companion object {
        /** Stored flag set once the account-wide key has been replaced by a domain's own key. */
        const val LIMITED = "limited"

        /** Prefix of the stored id of a key made for one domain alone. */
        const val SCOPED_ID = "scopedId."
    }

    /** DNSSEC details per domain, as read from its signing company. */
    val dnssec: SnapshotStateMap<String, DnssecInfo> = mutableStateMapOf()
    val dnssecMessage: SnapshotStateMap<String, String> = mutableStateMapOf()
    var dnssecBusy: Boolean by mutableStateOf(false)

    val keyMessage: SnapshotStateMap<String, String> = mutableStateMapOf()

    var keyBusy: Boolean by mutableStateOf(false)

    /** The signing company connected for this domain, or null. */
    fun signer(d: String): DesecHost? {
        val acct = hub.row(d)?.editHost ?: return null
        return hub.host(acct) as? DesecHost
    }

    private fun signerKey(d: String): String? {
        val acct = hub.row(d)?.editHost ?: return null
        return if (hub.host(acct) is DesecHost) acct else null
    }

    /**
     * The company that registered this domain, who receives the fingerprint. Read off the
     * companies' own domain lists.
     */
    fun registrar(d: String): DsRegistrar? {
        // The first inventory entry that lists the domain as registered decides. If that company
        // cannot take a fingerprint, the result is null even when a later entry could.
        for ((key, list) in hub.inventory) {
            if (list.any { it.name == d && it.registered }) {
                return hub.host(key) as? DsRegistrar
            }
        }
        return null
    }

    fun loadDnssec(d: String) {
        val host = signer(d) ?: return
        // One busy flag covers every domain, so a read for one domain blocks a read or a hand-over
        // for any other until it ends.
        if (dnssecBusy) return
        dnssecBusy = true
        c.scope.launch {
            try {
                dnssec[d] = withContext(c.p.io) { host.dnssec(d) }
                dnssecMessage.remove(d)
            } catch (e: DnsException) {
                // A DnsException carries a message fit to show; any other failure is reported as
                // the company being unreachable.
                dnssecMessage[d] = e.message ?: "Couldn't read the DNSSEC details."
            } catch (e: Exception) {
                dnssecMessage[d] = "Couldn't reach ${host.name}."
            } finally {
                dnssecBusy = false
            }
        }
    }

    /** Why a fingerprint cannot be added yet, or null when it is safe to add it. */
    fun why(d: String): String? {
        val host = signer(d) ?: return "No signing company is connected for $d."
        val look = hub.live[d]
        // A check that did not reach public DNS counts the same as no check, so an unknown answer
        // never lets a fingerprint through.
        if (look == null || !look.reached) {
            return "Public DNS has not shown which name servers answer for $d yet. " +
                "Press Check now first; the fingerprint is only added once it shows ${host.name}."
        }
        if (look.company != host.name) {
            return (look.company ?: "Other name servers") + " still answer for $d, not ${host.name}. " +
                "Adding ${host.name}'s fingerprint now would make $d fail for everyone whose " +
                "resolver checks DNSSEC. Switch the name servers first, wait until they show, then add it."
        }
        return null
    }

    /**
     * Hands the domain's DNSSEC details to its registrar. Refused while public DNS does not yet
     * show the signing company answering for the domain, since a fingerprint published too early
     * makes the domain fail for resolvers that check DNSSEC.
     */
    fun addForMe(d: String) {
        val registrar = registrar(d) ?: return
        val info = dnssec[d] ?: return
        if (dnssecBusy) return
        why(d)?.let { dnssecMessage[d] = it; return }
        dnssecBusy = true
        dnssecMessage[d] = "Giving it to ${registrar.name}…"
        c.scope.launch {
            try {
                dnssecMessage[d] = withContext(c.p.io) { registrar.addDs(d, info) }
                // It has gone up; what answers needs watching again.
                hub.live.remove(d)
                hub.refreshLive(true)
            } catch (e: DnsException) {
                dnssecMessage[d] = e.message ?: "${registrar.name} would not take it."
            } catch (e: Exception) {
                dnssecMessage[d] = "Couldn't reach ${registrar.name}."
            } finally {
                dnssecBusy = false
            }
        }
    }

    /** Drops the held public DNS facts for the domain and checks again. */
    fun checkAgain(d: String) {
        hub.live.remove(d)
        hub.refreshLive(true)
    }

    // --- the key's reach -----------------------------------------------------------------
    //
    // An account key reaches every domain of the account; a scoped key can change one domain only.

    /** The provider key of the domain's signing company, or null. */
    private fun account(d: String): String? = signerKey(d)

    /** Does this domain have a key that cannot reach anything else? */
    fun hasScoped(d: String): Boolean = signer(d)?.hasScoped(d) == true

    /**
     * Whether the account-wide key of the signing company has been replaced by a domain's own
     * key, as the stored <c>limited</c> flag records.
     */
    fun accountKeyForgotten(d: String): Boolean =
        account(d)?.let { c.providers.stored(it) }?.get(LIMITED) == "1"

    /** The account's DNS-hosted domains that have no key of their own yet. */
    private fun missing(accountKey: String): List<String> =
        hub.inventory[accountKey].orEmpty()
            .filter { it.hostsDns }
            .map { it.name }
            .filterNot { c.providers.stored(accountKey)?.containsKey("scoped.$it") == true }

    /**
     * Whether the account-wide key can be forgotten without leaving a domain without a key.
     */
    fun canForgetAccountKey(d: String): Boolean {
        val a = account(d) ?: return false
        // Every DNS-hosted domain of the account must already have a stored "scoped." key. Once
        // the account is limited, this stays false.
        return missing(a).isEmpty() && !accountKeyForgotten(d)
    }

    fun othersWithout(d: String): Int {
        val a = account(d) ?: return 0
        return missing(a).size
    }

    /**
     * Makes a key that reaches this one domain only, checks that it works and stores it beside
     * the account key. A key that fails the check or cannot be stored is deleted again.
     */
    fun makeLimitedKey(d: String) {
        val host = signer(d) ?: return
        val a = account(d) ?: return
        if (keyBusy) return
        // After the account key is forgotten, the stored token is one domain's scoped key, so it
        // cannot make keys for other domains.
        if (accountKeyForgotten(d)) {
            keyMessage[d] = "The account-wide key is gone. Connect the account again to make more keys."
            return
        }
        if (!c.providers.needKeeper()) {
            keyMessage[d] = c.providers.message
            return
        }
        keyBusy = true
        keyMessage[d] = "Making a key for $d only…"
        c.scope.launch {
            var made: ScopedToken? = null
            try {
                val fresh = withContext(c.p.io) { host.makeScopedToken(d) }
                // From here until the key is stored, a throw leaves made set, so the finally block
                // deletes the key at the company.
                made = fresh
                // The new key must be able to read this domain, or it is deleted again.
                withContext(c.p.io) {
                    // This client has no account token, only the new key for d, so the read shows
                    // whether that key alone can reach d.
                    DesecHost(c.p.http, "",
                        hub.bases["desec"] ?: "https://desec.io/api/v1",
                        mapOf(d to fresh.token)).read(d)
                }
                val done = c.providers.updateStored(a) {
                    it["scoped.$d"] = fresh.token
                    it["$SCOPED_ID$d"] = fresh.id
                }
                keyMessage[d] = if (done) "Done. ${Brand.name} now uses a key that can only change $d."
                    else "LibreVault is not ready, so the new key was not kept. It was deleted again."
                // When storing failed, the key is deleted here, and made is cleared next so
                // finally does not delete it twice. runCatching keeps a failed delete from
                // replacing the message.
                if (!done) withContext(c.p.io) { runCatching { host.deleteToken(fresh.id) } }
                made = null
            } catch (e: DnsException) {
                keyMessage[d] = e.message ?: "The key could not be made."
            } catch (e: Exception) {
                keyMessage[d] = "Couldn't reach ${host.name}."
            } finally {
                // A key made but not kept is deleted again.
                made?.let { withContext(c.p.io) { runCatching { host.deleteToken(it.id) } } }
                keyBusy = false
            }
        }
    }

    /**
     * Replaces the stored account-wide key with one of the domain keys and marks the account
     * limited. Refused unless {@link canForgetAccountKey} holds.
     */
    fun forgetAccountKey(d: String) {
        val a = account(d) ?: return
        if (!canForgetAccountKey(d)) return
        // Whichever "scoped." entry the stored map yields first becomes the account's token. Any
        // of them will do, since each reaches only its own domain.
        c.providers.stored(a)?.entries
            ?.firstOrNull { it.key.startsWith("scoped.") }
            ?.let { (_, arriving) ->
                if (c.providers.updateStored(a) {
                        it["token"] = arriving
                        it[LIMITED] = "1"
                    }) {
                    // Only the local copy is replaced. The old account key still works at the
                    // company until it is deleted there.
                    keyMessage[d] = "Forgotten. To stop the old key working everywhere, " +
                        "delete it on the company's token page too."
                    c.providers.refreshStale(true)
                }
            }
    }
}
