package org.zalvotix.admin.app

class ZoneRecord(
    val owner: String?,
    val name: String,            // "@" = zone root
    val type: String,
    val values: List<String>,
    val state: String,
    val required: Boolean?,
    val why: String?,
    val liveValues: List<String>,
    val lastError: String?,
) {
    // FQDN = name + zone; "@" is the zone root itself.
    fun fqdn(zone: String): String = if (name == "@") zone else "$name.$zone"
    // Which group this record is listed under.
    val group: String get() = when {
        // Only this exact owner string matches; any other non-null owner, such as "myapp", falls
        // to App records.
        owner == "zalvotix" -> "ZalvoTix"
        owner == null -> "Your own records"
        else -> "App records"
    }
}
