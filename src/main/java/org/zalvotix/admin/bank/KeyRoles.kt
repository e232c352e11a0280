/*
 * Decides what role a key fingerprint plays for a server, and turns key records and expiry times
 * into display text. classify runs a fixed chain of checks. It first tries the caller's own set,
 * this server's keys, enrolled devices and other servers' keys, and only then reads the KeyRecord,
 * so those matches win over anything in the record. It uses isEarlierServerKey, appLabelDevice and
 * deviceIdOf to read the record's comment and places. The date and name functions stand alone.
 */
package org.zalvotix.admin.bank

import java.time.Instant
import java.time.ZoneOffset
import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.server.Encrypt

// Sorts keys into roles (own / yours / not needed / unknown) and formats key
// dates and names for display. The set of own keys is passed in by the caller.
object KeyRoles {

    fun classify(
        fp: String,
        r: KeyRecord?,
        s: Server,
        servers: List<Server>,
        devices: List<EnrolledDevice>,
        own: Set<String> = emptySet(),
    ): KeyRoleOf {
        // The first match returns, so the order of these checks decides the role when several
        // would apply.
        if (fp in own) return KeyRoleOf(KeyRole.OWN)
        if (fp == s.keyFp || fp == s.unlockKeyFp) return KeyRoleOf(KeyRole.OWN)
        val dev = devices.firstOrNull { it.sshFp == fp }
        if (dev != null) return KeyRoleOf(KeyRole.OWN, dev.name)
        if (servers.any { it.keyFp == fp || it.unlockKeyFp == fp }) return KeyRoleOf(KeyRole.OWN)
        // With no record there is nothing more to read, so any fingerprint not matched above is
        // UNKNOWN.
        if (r == null) return KeyRoleOf(KeyRole.UNKNOWN)
        if (r.mine || r.helper)
            return KeyRoleOf(KeyRole.YOURS, r.device.ifBlank { null })
        // A key named as this server's earlier key is NOT_NEEDED only when no "pc:" place or
        // device id ties it to a device.
        if (isEarlierServerKey(r, s) &&
            !r.places.any { it.startsWith("pc:") } && r.deviceId.isBlank())
            return KeyRoleOf(KeyRole.NOT_NEEDED, old = true)
        val c = r.comment
        if (c.contains("libreadmin-key") || c.contains("libreadmin-status") ||
            c.lowercase().contains("zalvotix"))
            return KeyRoleOf(KeyRole.OWN)
        appLabelDevice(c)?.let { return KeyRoleOf(KeyRole.YOURS, it) }
        // The name comes from the enrolled device with that id, then the record's device field,
        // else null.
        deviceIdOf(r)?.let { did ->
            val nm = devices.firstOrNull { it.id == did }?.name
                ?: r.device.ifBlank { null }
            return KeyRoleOf(KeyRole.YOURS, nm)
        }
        if (r.cls == "DEVICE" || r.cls == "OTHER") return KeyRoleOf(KeyRole.YOURS)
        return KeyRoleOf(KeyRole.UNKNOWN)
    }

    fun isEarlierServerKey(r: KeyRecord, s: Server): Boolean {
        // This is true only for exactly two words: "libreadmin-key" and then the server's
        // hostnameFor value, compared ignoring case.
        val p = r.comment.trim().split(Regex("\\s+"))
        return p.size == 2 && p[0] == "libreadmin-key" &&
            p[1].equals(Encrypt.hostnameFor(s.name), true)
    }

    /**
     * The trimmed comment must read: a "libre" prefix, a colon, user@host, a colon and six hex
     * digits. The host is returned.
     */
    fun appLabelDevice(comment: String): String? =
        Regex("^libre[a-z0-9-]*:[^@\\s:]+@([^\\s:]+):[0-9a-fA-F]{6}$")
            .find(comment.trim())?.groupValues?.get(1)

    /**
     * A blank deviceId falls back to the second colon field of the first "pc:" place, and a blank
     * result gives null.
     */
    fun deviceIdOf(r: KeyRecord): String? =
        r.deviceId.ifBlank { null }
            ?: r.places.firstOrNull { it.startsWith("pc:") }
                ?.split(':')?.getOrNull(1)?.ifBlank { null }

    /**
     * The day is taken in UTC and has no leading zero.
     */
    fun day(ms: Long): String {
        val d = Instant.ofEpochMilli(ms)
            .atZone(ZoneOffset.UTC).toLocalDate()
        val m = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun",
            "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
        return "${d.dayOfMonth} ${m[d.monthValue - 1]} ${d.year}"
    }

    /**
     * Rounds up to whole days: 1 ms left gives 1, and 86,400,001 ms gives 2.
     */
    fun daysLeft(expiresAt: Long, now: Long): Int =
        if (expiresAt <= now) 0
        else ((expiresAt - now + 86_399_999L) / 86_400_000L).toInt()

    fun tempWords(expiresAt: Long, now: Long): String {
        val n = daysLeft(expiresAt, now)
        return when {
            n <= 0 -> "Removes itself at the next check"
            n == 1 -> "Removes itself in 1 day"
            else -> "Removes itself in $n days"
        }
    }

    // A readable name for a key: the stored name; else "<device> · helper" for
    // helper keys; else the key's comment; else "<device> key"; else "A key".
    fun displayName(r: KeyRecord?, view: KeyRoleOf): String {
        r?.name?.takeIf { it.isNotBlank() }?.let { return it }
        if (r != null && r.helper && r.device.isNotBlank()) return r.device + " \u00b7 helper"
        r?.comment?.takeIf { it.isNotBlank() }?.let { return it }
        return view.device?.let { "$it key" } ?: "A key"
    }
}
