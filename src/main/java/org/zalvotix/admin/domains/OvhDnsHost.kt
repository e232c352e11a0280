/*
 * OvhDnsHost implements DnsHost and DsRegistrar on OVH's REST API: it lists domains and zones,
 * creates a free zone through an order cart, reads and writes zone records, hands DS keys over,
 * and reads or sets reverse names. Every request goes through call, which fetches the API lazily
 * through ovh() and turns transport failures and non-ok replies into DnsException carrying the
 * status code. read groups records with Zone.group and splits hosting-managed sets from the
 * domain's own. write applies each Change by name and type, undoes its own writes by hand on
 * failure, and refreshes the zone only at the end. createZone runs its cart steps in order and
 * leaves checkout to a confirmation callback.
 */
package org.zalvotix.admin.domains

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.ovh.Ovh
import org.zalvotix.admin.ovh.OvhApi

/**
 * DNS hosting and DS registration over OVH's API. The key is asked of [api]
 * at each use rather than kept here.
 */
class OvhDnsHost(
    private val subsidiary: () -> String = { "" },
    private val api: () -> OvhApi?,
) : DnsHost, DsRegistrar {
    override val id = ""
    override val name = ""

    // The provider is asked on every request, so a disconnect or reconnect takes effect at once; a
    // null API means not connected, and the request fails with DnsException.
    private fun ovh(): OvhApi =
        api() ?: throw DnsException("OVH is not connected.")

    override fun supports(type: String) =
        type in setOf("", "AAAA", "", "", "", "", "", "", "")

    /** One OVH call, its refusals turned into words a person can act on. */
    private fun call(
        method: String,
        path: String,
        body: JsonElement? = null,
        query: Map<String, String> = emptyMap(),
    ): OvhApi.Reply {
        // Ovh.Failure keeps its message and code. A DnsException from ovh() is caught before the
        // general clause, so the not-connected message passes through unchanged. Any other
        // exception, such as an I/O error, becomes a connectivity message with no code.
        val reply = try {
            ovh().call(method, path, body, query = query)
        } catch (failure: Ovh.Failure) {
            throw DnsException(failure.message ?: "OVH would not answer.", failure.code)
        } catch (refusal: DnsException) {
            throw refusal
        } catch (e: Exception) {
            throw DnsException("Couldn't reach OVH. Check your internet connection.")
        }
        // A reply that arrived but is not ok is mapped by status: 403, 401 and 404 get fixed
        // messages, and any other status carries OVH's message or "error N". The code is kept so
        // createZone, addDs and reverseOf can branch on it.
        if (!reply.ok) {
            when (reply.code) {
                403 -> throw DnsException(
                    "Your OVH key was made before DNS was added, or does not include it. " +
                        "Open Providers, disconnect OVH and connect it again to allow DNS.", 403)
                401 -> throw DnsException(
                    "OVH no longer accepts the key. Reconnect it in Providers.", 401)
                404 -> throw DnsException("OVH does not have that.", 404)
                else -> throw DnsException("" + (reply.message() ?: "error ${reply.code}"), reply.code)
            }
        }
        return reply
    }

    /** A list of names the API hands back. */
    private fun names(path: String): List<String> =
        (call("GET", path).json() as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

    /** The domains in the account: the DNS zones, and any bare domains behind them. */
    override fun domains(): List<HostDomain> {
        // Each listing may fail on its own and then counts as empty, so the other still shows.
        // Names are lowercased so that the union merges names differing only in case.
        val zones = runCatching { names("/domain") }.getOrDefault(emptyList())
            .map { it.lowercase() }
        val listed = runCatching { names("/domain/zone") }.getOrDefault(emptyList())
            .map { it.lowercase() }
        // Example: /domain gives [a.com] and /domain/zone gives [a.com, b.org]; a.com gets hasZone
        // and delegated true, while b.org gets hasZone false, delegated true and no serviceInfos
        // lookup.
        return (zones + listed).distinct().sorted().map { name ->
            val hasZone = name in zones
            // serviceInfos exists on domains and not on bare zones.
            val service = if (hasZone) {
                // A failed serviceInfos call leaves expiry and renewal null instead of dropping
                // the domain.
                runCatching {
                    call("GET", "/domain/$name/serviceInfos").json() as? JsonObject
                }.getOrNull()
            } else null
            val delegated = name in listed
            // signed is true for status enabled or enableInProgress and false for any other
            // status. It is null when the status can't be read or the name is not in the zone
            // listing.
            val signed = if (delegated) runCatching {
                ((call("GET", "/domain/zone/$name/dnssec").json() as? JsonObject)
                    ?.get("status")?.jsonPrimitive?.contentOrNull)
                    ?.let { it == "enabled" || it == "enableInProgress" }
            }.getOrNull() else null
            // Only the first 10 characters of the expiration string are kept; renew.automatic
            // becomes a Boolean, or null when absent.
            HostDomain(
                name,
                hasZone,
                delegated,
                service?.get("expiration")?.jsonPrimitive?.contentOrNull?.take(10),
                (service?.get("renew") as? JsonObject)
                    ?.get("automatic")?.jsonPrimitive?.booleanOrNull,
                signed,
            )
        }
    }

    /**
     * A domain that has no DNS zone here, turned into one. Free only: a zone
     * OVH charges for is not ordered, and its cart is deleted again.
     */
    override fun createZone(domain: String): ZoneMake {
        // A zone that is already listed returns its nameservers with the flag true and opens no
        // cart; a failed listing counts as not listed.
        val target = domain.lowercase()
        if (target in runCatching { names("/domain/zone") }.getOrDefault(emptyList())
                .map { it.lowercase() })
            return ZoneMake.Made(nameservers(domain), true)
        val openAt = "Open OVH's zone page, add $domain there, then come " +
            "back."
        // Every branch that does not check out deletes the cart again, so no
        // order is left behind.
        val api = ovh()
        // If createCart fails, no cart exists yet, so nothing needs deleting.
        val cart = try { api.createCart(subsidiary()) } catch (e: Exception) {
            return ZoneMake.Unavailable(
                "OVH would not start the order for the zone. $openAt", "")
        }
        try {
            // The cart is assigned to the account before items are added. Any failure from here on
            // is caught below and deletes the cart.
            api.assignCart(cart)
            val offers = (call("GET", "/order/cart/$cart/dns").json() as? JsonArray).orEmpty()
                .mapNotNull { it as? JsonObject }
            // An offer with planCode zone is preferred, else the first offer. If OVH lists none,
            // the DnsException is turned into Unavailable by the catch.
            val offer = offers.firstOrNull {
                it["planCode"]?.jsonPrimitive?.contentOrNull == "zone"
            } ?: offers.firstOrNull()
                ?: throw DnsException("OVH lists no DNS zone offer.")
            val plan = offer["planCode"]?.jsonPrimitive?.contentOrNull ?: "zone"
            // Duration and pricing mode come from the offer's first price; missing values fall
            // back to the defaults put below.
            val price = (offer["prices"] as? JsonArray).orEmpty()
                .mapNotNull { it as? JsonObject }.firstOrNull()
            val added = (call("POST", "/order/cart/$cart/dns", buildJsonObject {
                put("planCode", plan)
                put("duration", price?.get("duration")?.jsonPrimitive?.contentOrNull ?: "")
                put("pricingMode", price?.get("pricingMode")?.jsonPrimitive?.contentOrNull ?: "default")
                put("quantity", 1)
            }).json() as? JsonObject)?.get("itemId")?.jsonPrimitive?.contentOrNull
                ?: throw DnsException("OVH gave no order item.")
            // The item is configured with the lowercased domain under the label zone before the
            // checkout is previewed.
            call("POST", "/order/cart/$cart/item/$added/configuration", buildJsonObject {
                put("label", "zone")
                put("value", domain.lowercase())
            })
            val preview = api.previewCheckout(cart)
            // The total with tax is preferred. When neither total is known, the zone counts as
            // paid, so only a known total of exactly 0.0 goes on.
            val price2 = preview.withTax ?: preview.withoutTax
            if (price2 == null || price2 != 0.0) {
                api.deleteCart(cart)
                return ZoneMake.Unavailable(
                    "OVH wants a payment for this zone, and ${Brand.name} only creates free ones. $openAt", "")
            }
            // The cart is not checked out here; the callback does it on confirmation and deletes
            // the cart if checkout throws.
            return ZoneMake.NeedsConfirm("Create the DNS zone for " + domain + "") {
                return@NeedsConfirm try {
                    api.checkout(cart)
                    ZoneMake.Made(emptyList())
                } catch (e: Exception) {
                    api.deleteCart(cart)
                    ZoneMake.Unavailable(
                        "OVH did not take the order for the zone. $openAt", "")
                }
            }
        } catch (e: DnsException) {
            api.deleteCart(cart)
            // A 403 gets advice about the key's rights; any other DnsException keeps its message
            // inside the generic advice.
            val why = if (e.code == 403)
                "Your OVH key does not include ordering a DNS zone. " +
                "Disconnect OVH and connect it again to allow it, or " +
                "open OVH's zone page and add $domain there."
            else "OVH would not set up the zone (${e.message}). $openAt"
            return ZoneMake.Unavailable(why, "")
        } catch (e: Exception) {
            // Any non-DnsException failure, such as from assignCart or previewCheckout, also
            // deletes the cart before returning Unavailable.
            api.deleteCart(cart)
            return ZoneMake.Unavailable("OVH would not set up the zone. $openAt", "")
        }
    }

    /** Where OVH serves this zone from: read, never written. */
    override fun nameservers(domain: String): List<String> = runCatching {
        ((call("GET", "/domain/zone/$domain").json() as? JsonObject)
            ?.get("nameServers") as? JsonArray).orEmpty()
            .mapNotNull { it.jsonPrimitive.contentOrNull?.trimEnd(*charArrayOf()) }
    }.getOrNull() ?: emptyList()

    /** TXT values longer than 255 characters are quoted by [Zone.quoteTxt]; the rest is sent as is. */
    private fun target(type: String, v: String): String =
        if (type == "TXT" && v.length > 255) Zone.quoteTxt(v) else v

    // Targets of types outside the set are returned unchanged.
    private fun absolute(zone: String, type: String, target: String): String {
        if (type !in setOf("", "", "", "", "")) return target
        val parts = target.trim().split(Regex("")).toMutableList()
        val i = parts.lastIndex
        // Only the last part is qualified: when it lacks a trailing dot, ".zone." is appended to
        // it.
        if (i >= 0 && !parts[i].endsWith(".")) parts[i] = "${parts[i]}.$zone."
        return parts.joinToString(" ")
    }

    override fun read(domain: String): HostZone {
        // Lists the record ids, then fetches each record on its own; ids that are not numbers,
        // replies that are not objects and records without a fieldType are skipped.
        val records = (call("GET", "/domain/zone/$domain/record").json() as? JsonArray).orEmpty()
            .mapNotNull { it.jsonPrimitive.longOrNull }
        val actual = records.mapNotNull { id ->
            val r = call("GET", "/domain/zone/$domain/record/$id")
                .json() as? JsonObject ?: return@mapNotNull null
            val type = r["fieldType"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
            // An empty subDomain is the apex and reads as @; a missing TTL reads as 3600; the
            // target is qualified by absolute.
            Triple(r["subDomain"]?.jsonPrimitive?.contentOrNull.orEmpty().ifEmpty { "@" },
                type,
                (r["ttl"]?.jsonPrimitive?.intOrNull ?: 3600) to absolute(domain, type,
                    r["target"]?.jsonPrimitive?.contentOrNull.orEmpty()))
        }
        val zone = Zone.group(actual)
        // Managed types and one apex record belong to hosting; everything else
        // stays with the domain.
        val hosting = zone.filter { it.type in Zone.managedTypes || (it.name == "@" && it.type == "") }
        // The hosting sets are subtracted from the grouped zone, so each set lands on one side
        // only.
        return HostZone(zone - hosting.toSet(), hosting)
    }

    /** The record ids holding one sub and type, with their targets normalised like the intent's is. */
    private fun ids(domain: String, sub: String, type: String): List<Pair<Long, String>> {
        // OVH stores the apex as an empty subDomain, so @ is mapped to it both in the query and in
        // the check below.
        val ovh = if (sub == "@") "" else sub
        return (call("GET", "/domain/zone/$domain/record",
            // Filtered by OVH, and checked again below.
            query = mapOf("fieldType" to type, "subDomain" to ovh)).json() as? JsonArray).orEmpty()
            .mapNotNull { it.jsonPrimitive.longOrNull }
            .mapNotNull { id ->
                val r = call("GET", "/domain/zone/$domain/record/$id").json() as JsonObject
                // Each record is checked against the exact sub and type, so a looser match from
                // OVH's filter is dropped.
                if ((r["subDomain"]?.jsonPrimitive?.contentOrNull.orEmpty()) != ovh ||
                    r["fieldType"]?.jsonPrimitive?.contentOrNull != type) return@mapNotNull null
                // Targets pass through absolute and Zone.norm so they can be compared with the
                // change's wanted values in write.
                id to Zone.norm(type, absolute(domain, type, r["target"]?.jsonPrimitive?.contentOrNull.orEmpty()))
            }
    }

    @Throws(DnsException::class)
    override fun write(
        domain: String,
        changes: List<Change>,
    ) {
        // An empty change list makes no call, not even the refresh.
        if (changes.isEmpty()) return
        // On failure the writes made so far are undone by hand, and the count
        // of those that could not be undone goes into the error.
        val added = ArrayList<Long>()
        // deleted keeps sub, type, TTL and target so that a removed record can be posted again;
        // retuned keeps each id with its previous TTL.
        val deleted = ArrayList<Triple<String, String, Pair<Int, String>>>()
        val retuned = ArrayList<Pair<Long, Int>>()
        try {
            for (c in changes) {
                val ovh = if (c.name == "@") "" else c.name
                // A change with no before state looks up no existing records, so for it nothing is
                // kept, retuned or deleted.
                val hadIds = if (c.before == null) emptyList() else ids(domain, c.name, c.type)
                val want = c.after?.values.orEmpty()
                val ttl = c.after?.ttl
                // Example: existing targets [x, y], wanted [y, z]; y is kept, z is added and x is
                // deleted.
                val keep = hadIds.filter { it.second in want }
                // Adds first and deletes last, so the name is never left without a record.
                for (v in want) if (keep.none { it.second == v })
                    (call("POST", "/domain/zone/$domain/record", buildJsonObject {
                        // New records take the change's TTL, or 3600 when it has none.
                        put("fieldType", c.type); put("subDomain", ovh)
                        put("target", target(c.type, v)); put("ttl", ttl ?: 3600)
                    }).json() as? JsonObject)?.get("")?.jsonPrimitive?.longOrNull?.let { added += it }
                // Records that are kept take the new TTL as well.
                if (ttl != null) for ((id, _) in keep) if (c.before?.ttl != ttl) {
                    // A kept record is updated only when the TTL differs from the before state;
                    // its before TTL, or 3600, is saved for rollback.
                    call("PUT", "/domain/zone/$domain/record/$id",
                        buildJsonObject { put("ttl", ttl) })
                    retuned += id to (c.before?.ttl ?: 3600)
                }
                for ((id, v) in hadIds) if (v !in want) {
                    // The before TTL, or 3600, is saved with the target so the record can be
                    // recreated on rollback.
                    deleted += Triple(ovh, c.type, (c.before?.ttl ?: 3600) to v)
                    call("DELETE", "/domain/zone/$domain/record/$id")
                }
            }
        } catch (e: Exception) {
            // Roll back what was written; every undo that fails is counted.
            var others = 0
            // Rollback runs in order: added records are deleted, deleted records are posted again,
            // and TTLs are restored; each failing undo only raises the count.
            for (id in added) runCatching { call("DELETE", "/domain/zone/$domain/record/$id") }
                .onFailure { others++ }
            for ((sub, type, want) in deleted) runCatching {
                call("POST", "/domain/zone/$domain/record", buildJsonObject {
                    put("fieldType", type); put("subDomain", sub)
                    put("target", target(type, want.second)); put("ttl", want.first)
                })
            }.onFailure { others++ }
            for ((id, ttl) in retuned) runCatching {
                call("PUT", "/domain/zone/$domain/record/$id", buildJsonObject { put("ttl", ttl) })
            }.onFailure { others++ }
            val intact = if (others == 0)
                "Nothing was published; the changes that had been staged were undone."
            else "$others staged changes could NOT be undone and are not published yet: " +
                "check the zone at OVH before changing anything else."
            // The original message comes first, followed by whether the undo held; the code comes
            // from a DnsException, else 0.
            throw DnsException("${e.message ?: "an error"} $intact", (e as? DnsException)?.code ?: 0)
        }
        // Refreshed only after every write, so no half-written zone is published.
        call("POST", "/domain/zone/$domain/refresh")
    }

    /** Hands the signing keys of [info] to OVH's dsRecord endpoint for [domain]. */
    override fun addDs(domain: String, info: DnssecInfo): String {
        val keys = info.keys
        // An empty key list fails before any call is made.
        if (keys.isEmpty()) throw DnsException("There is no signing key to hand over yet.")
        return try {
            // The domain is lowercased, and each key is sent with its flags, protocol, algorithm
            // and publicKey.
            call("POST", "/domain/${domain.lowercase()}/dsRecord", buildJsonObject {
                putJsonArray("keys") {
                    for (key in keys) addJsonObject {
                        put("flags", key.flags)
                        put("protocol", key.protocol)
                        put("algorithm", key.algorithm)
                        put("publicKey", key.publicKey)
                    }
                }
            })
            "OVH has the key. It can take a few minutes before DNSSEC shows as on."
        } catch (e: DnsException) {
            // A 403 is replaced by advice about the key's rights; any other DnsException is
            // rethrown unchanged.
            if (e.code == 403) throw DnsException(
                "OVH's key may not change this domain's security settings. " +
                    "Disconnect OVH and connect it again to allow it, or add the key on OVH's website.", 403)
            throw e
        }
    }

    /**
     * The reverse name set for [ip], or null when there is none; the 404
     * that [call] throws for a missing record counts as none.
     */
    fun reverseOf(ip: String): String? = try {
        // The listing is searched for an entry equal to ip; with no match the result is null and
        // no second call is made.
        val present = (call("GET", "" + ip + "/reverse").json() as? JsonArray).orEmpty()
            .mapNotNull { it.jsonPrimitive.contentOrNull }
        present.firstOrNull { it == ip }?.let {
            (call("GET", "" + ip + "/reverse/" + it).json() as? JsonObject)
                ?.get("reverse")?.jsonPrimitive?.contentOrNull?.trimEnd(*charArrayOf())
        }
    } catch (e: DnsException) {
        // Only a 404 means no reverse; every other code propagates.
        if (e.code == 404) null else throw e
    }

    // Posts one reverse entry for ip; any DnsException from call reaches the caller.
    fun setReverse(
        ip: String,
        hostname: String,
    ) {
        // The reverse name is sent absolute, ending in a dot.
        call("POST", "" + ip + "/reverse", buildJsonObject {
            put("ipReverse", ip)
            put("reverse", "${hostname.trimEnd(*charArrayOf())}.")
        })
    }

}
