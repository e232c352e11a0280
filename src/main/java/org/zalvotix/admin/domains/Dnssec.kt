/*
 * Turns a JSON object's "keys" array into DnssecInfo, parsing each key's DS strings and dnskey
 * string and silently dropping entries that are not strings or fail to parse.
 */
package org.zalvotix.admin.domains

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

fun parseDnssec(o: JsonObject): DnssecInfo {
    val keys = (o["keys"] as? JsonArray)?.mapNotNull { (it as? JsonObject) } ?: emptyList()
    // The sort is stable, so type-2 records come first and the rest keep first-seen order.
    val ds = keys.flatMap { k -> (k["ds"] as? JsonArray).orEmpty()
        .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
        .mapNotNull { DsRecord.parse(it) } }
        .distinctBy { it.text }.sortedBy { if (it.digestType == 2) 0 else 1 }  // prefer SHA-256 (type 2)
    val dnskey = keys.mapNotNull { (it["dnskey"] as? JsonPrimitive)?.contentOrNull }
        .mapNotNull { DnsKey.parse(it) }.distinctBy { it.text }
    return DnssecInfo(ds, dnskey)
}
