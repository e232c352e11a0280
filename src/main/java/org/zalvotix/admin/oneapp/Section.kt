package org.zalvotix.admin.oneapp

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

// A section by kind. The raw object is kept so a kind's extra fields (an ssh port, a
// disk's unlock ports and fingerprints) can be read from it.
class Section(val id: String, val title: String, val kind: String, val raw: JsonObject) {
    // The disk section's unlock ports and unlock fingerprints; empty when absent.
    val unlockPorts: List<Int> get() = ((raw["unlock"] as? JsonObject)?.get("ports") as? JsonArray
        ?: emptyList<JsonElement>()).mapNotNull { (it as? JsonPrimitive)?.intOrNull }
    /**
     * Any primitive is kept as its text, so a number 22 becomes "22"; JSON null and nested arrays
     * or objects are dropped. Both lists are rebuilt from raw on every read.
     */
    val unlockFingerprints: List<String> get() = ((raw["unlock"] as? JsonObject)?.get("fingerprints") as? JsonArray
        ?: emptyList<JsonElement>()).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
    // The port an ssh section reports.
    val sshPort: Int? get() = ((raw["ssh"] as? JsonObject)?.get("port") as? JsonPrimitive)?.intOrNull
}
