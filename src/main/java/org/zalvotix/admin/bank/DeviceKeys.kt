package org.zalvotix.admin.bank

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import org.zalvotix.admin.health.BsDoc
import org.zalvotix.admin.health.LpCli

// Maps enrolled devices to their owners by SSH fingerprint.
object DeviceKeys {

    /**
     * The owner label replaces the name entirely, so no role suffix is ever added to it.
     */
    const val YOU = "You (Owner)"

    // String content of a JSON string primitive, else null.
    private fun s(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    // Display line for a device's owner.
    fun who(name: String?, owner: Boolean, role: String?): String = if (owner) YOU
        else (name?.takeIf { it.isNotBlank() } ?: "Someone") + if (role == "admin") " (Admin)" else ""

    // Enrolled devices from a `zalvotix.app-devices/` document.
    fun parseZalvoTix(out: String, mePerson: String?): List<KnownDevice> {
        val doc = LpCli.json(out) ?: return emptyList()
        // A document with any other schema gives no devices.
        if (!LpCli.schemaOf(doc).startsWith("zalvotix.app-devices/")) return emptyList()
        val devices = (doc["devices"] as? JsonArray) ?: return emptyList()
        return devices.mapNotNull { it as? JsonObject }.mapNotNull { d ->
            val fp = s(d["sshFingerprint"])?.takeIf { it.startsWith("SHA256:") } ?: return@mapNotNull null
            val person = s(d["person"])
            // An explicit boolean owner flag wins. Otherwise the device is the owner's only when
            // person equals mePerson, and a null person never counts.
            val isOwner = (d["owner"] as? JsonPrimitive)?.booleanOrNull ?: (person == mePerson && person != null)
            KnownDevice(
                fp = fp,
                name = s(d["label"]) ?: "A device",
                who = who(s(d["personName"]) ?: person, isOwner, s(d["role"])),
                owner = isOwner,
                source = "zalvotix",
            )
        }
    }

    // Enrolled devices as recorded in a backup.
    fun fromBackup(doc: BsDoc): List<KnownDevice> {
        val out = ArrayList<KnownDevice>()
        for (d in doc.deviceList) {
            val fp = d.sshFp?.takeIf { it.startsWith("SHA256:") } ?: continue
            // Without a matching person, a non-owner is labelled "Someone (Admin)". A personId of
            // "owner" still marks the owner.
            val person = doc.people?.firstOrNull { it.id == d.personId }
            val isOwner = d.personId == "owner" || person?.isOwner == true
            // Backup rows always pass the role "admin", so every non-owner gets the (Admin)
            // suffix.
            out.add(
                KnownDevice(
                    fp = fp,
                    name = d.name?.takeIf { it.isNotBlank() } ?: "A device",
                    who = who(person?.name, isOwner, "admin"),
                    owner = isOwner,
                    source = "backup",
                ),
            )
        }
        return out
    }

    // True for names that look machine-generated: at least 8 characters, no whitespace, and a mix
    // of digits, upper-case and lower-case letters.
    fun looksGenerated(name: String): Boolean {
        // "Ab3xYz9q" passes, while "abcdefgh" fails because it has no digit and no upper-case
        // letter.
        if (name.length < 8) return false
        if (name.any { it.isWhitespace() }) return false
        return name.any(Char::isDigit) && name.any(Char::isUpperCase) && name.any(Char::isLowerCase)
    }
}
