package org.zalvotix.admin.api

// A server read as its probes; the edition interprets the readings it is handed.
class EditionServer(
    val id: String,
    val name: String,         // display name
    val host: String,
    val user: String,         // SSH user
    val online: Boolean,
    val apps: List<String>,   // installed app ids
    val probes: Map<String, ProbeReading>,   // probe id → its reading
) {
    fun reading(probeId: String): ProbeReading? = probes[probeId]
    /**
     * Null both when the probe is missing and when it lacks the key; use reading() to tell these
     * apart.
     */
    fun fact(probeId: String, key: String): String? = probes[probeId]?.facts?.get(key)
}
