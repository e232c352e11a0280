package org.zalvotix.vault.core

import java.io.IOException
import java.util.Locale

object SystemNames {
    /** Ref of the vault record that pins the machines. */
    const val MACHINES_REF = "machine-pins"

    /** the vault record that holds the standby-server list. */
    const val STANDBY_REF = "standby-list"

    /** Maps the provider ids to the brand a reader knows. Unknown ids are title-cased
     *  as a fallback. */
    private val companies = mapOf(
        "hetzner" to "Hetzner",
        "upcloud" to "UpCloud",
        "contabo" to "Contabo",
        "alphavps" to "Alpha VPS",
        "alpha" to "Alpha VPS",
        "njalla" to "Njalla",
        "desec" to "deSEC",
        "ovh" to "OVHcloud",
        "ovhcloud" to "OVHcloud",
    )

    /** Company-key tools whose id carries a server id after the first ':'. */
    private val PER_SERVER = setOf("backupkeys", "storagebox", "hztest", "lpwebui", "librebackup")

    /** A spare key's label: anything, then ':' and eight hex digits. */
    private val spareId = Regex("^.+:[0-9a-f]{8}$")

    /** The brand for a provider id, else the id trimmed and capitalised. */
    @Throws(IOException::class)
    fun company(id: String): String =
        companies[id.lowercase().filter { it.isLetterOrDigit() }]
            ?: id.trim().replaceFirstChar { it.uppercase() }

    fun isSpare(label: String): Boolean {
        return spareId.matches(label.trim()) || (KeyLabel.parse(label)?.spare == true)
    }

    /** The durable reference of a system secret, or null when it has none. */
    fun refOf(kind: Kind, label: String, account: String = ""): String? {
        return when (kind) {
            Kind.SERVER_KEY -> label.trim().ifEmpty { null }
            Kind.SPARE_KEY -> label.trim().ifEmpty { null }
            // Every pending disk shares the ref "disk:pending", and every other disk shares
            // "disk".
            Kind.DISK -> if (label.trim().endsWith(":pending")) "disk:pending" else "disk"
            Kind.ROOT -> "root"
            // A non-blank account wins over the label.
            Kind.COMPANY_KEY -> account.trim().ifEmpty { label.trim().ifEmpty { null } }
            Kind.RECORD -> label.trim().ifEmpty { null }
            else -> null
        }
    }

    /** The canonical vault name for a machine item, from its durable reference.
     *  Null means the item has no durable identity. */
    fun naming(kind: Kind, name: String, account: String = ""): Naming? {
        val r = refOf(kind, name, account) ?: return null
        return when (kind) {
            Kind.SERVER_KEY -> Naming(r, SysGroup.ACCESS, if (isSpare(name)) "Spare sign-in key" else "Sign-in key")
            Kind.SPARE_KEY -> Naming(r, SysGroup.ACCESS, "Spare key")
            Kind.DISK -> Naming(r, SysGroup.ACCESS, if (r == "disk:pending") "New disk unlock password" else "Disk unlock password")
            Kind.ROOT -> Naming(r, SysGroup.ACCESS, "Root password")
            Kind.COMPANY_KEY -> company(r, name)
            Kind.RECORD -> Naming(r, SysGroup.SETTINGS, name.trim().ifEmpty { kind.title })
            else -> null
        }
    }

    /** The company key's left segment names the tool; anything else is looked up in
     *  the brand table, else keeps its old name. */
    private fun company(id: String, oldName: String): Naming {
        val left = id.substringBefore(':').lowercase()
        val right = id.substringAfter(':', "")
        return when (left) {
            "librebackup" -> Naming(id, SysGroup.BACKUPS, "Backup Server sign-in")
            "storagebox" -> Naming(id, SysGroup.HOSTING, "Storage Box password")
            "backupkeys" -> Naming(id, SysGroup.BACKUPS, "Backup keys")
            "lpwebui" -> Naming(id, SysGroup.ACCESS, "ZalvoTix web login")
            "hztest" -> Naming(id, SysGroup.HOSTING, "Hetzner test token")
            "provider" -> Naming(id, SysGroup.HOSTING, "${company(right.substringBefore(':'))} API key")
            "ovh" -> Naming(id, SysGroup.HOSTING, "OVHcloud API key")
            else -> {
                // The whole id is matched with non-alphanumerics dropped, so "Alpha-VPS" finds
                // "Alpha VPS".
                val brand = companies[id.lowercase().filter { it.isLetterOrDigit() }]
                if (brand != null) Naming(id, SysGroup.HOSTING, "$brand API key")
                else Naming(id, SysGroup.HOSTING, oldName.trim().ifEmpty { "Company key" }
                    .let { it.replaceFirstChar { c -> c.uppercase() } })
            }
        }
    }

    /** The group a machine item lives in: its [group] fact, else the group its
     *  naming gives. */
    fun groupOf(i: VaultItem): SysGroup? =
        SysGroup.of(i.group) ?: if (i.kind.isServerItem)
            /**
             * A stored ref is preferred; an empty one falls back to the item's name.
             */
            naming(i.kind, i.ref.ifEmpty { i.name }, i.account)?.group else null

    /** Case-insensitive free name: the base if free, else "base 2", "base 3". */
    fun unique(base: String, taken: Set<String>): String {
        // As in tagged, taken must hold lowercased names. With "key" and "key 2" taken, "Key"
        // becomes "Key 3".
        if (base.lowercase() !in taken) return base
        var n = 2
        while ("$base $n".lowercase() in taken) n++
        return "$base $n"
    }

    /** The item's type word, capitalised; notes read "Secure note". */
    fun typeWord(i: VaultItem): String {
        if (i.kind.type == ItemType.NOTE) return "Secure note"
        val one = i.kind.type.one
        return one.replaceFirstChar { it.uppercase() }
    }

    /** The short fact a row shows: the login or site host, the key's words, the
     *  last four of a card, a person's name or e-mail. */
    fun fact(i: VaultItem): String? = when (i.kind) {
        Kind.LOGIN -> i.username.takeIf { it.isNotBlank() } ?: i.sites.firstOrNull()?.let { ItemText.host(it) }
        Kind.SERVER_KEY, Kind.SPARE_KEY -> ItemText.keyLabel(i)?.words
        Kind.CARD -> listOf(
            i.d("brand"),
            i.d("number").takeIf { it.isNotEmpty() }?.let { "•••• ${it.filter(Char::isDigit).takeLast(4)}" },
        ).filterNotNull().filter(String::isNotBlank).joinToString(" ").ifBlank { null }
        Kind.IDENTITY -> listOf(i.d("firstName"), i.d("lastName")).filter(String::isNotBlank).joinToString(" ")
            .ifBlank { i.d("email").ifBlank { null } }
        else -> null
    }

    /** The server id a key's ref names: the server key id (without a spare's
     *  fingerprint), or the part after the tool for per-server company keys. */
    fun serverIdOf(kind: Kind, ref: String): String? = when (kind) {
        // A spare's ref drops its fingerprint, so "srv1:0a1b2c3d" gives "srv1". Only lowercase hex
        // matches, and the ref is not trimmed here.
        Kind.SERVER_KEY -> (if (spareId.matches(ref)) ref.substringBeforeLast(':') else ref).ifBlank { null }
        Kind.COMPANY_KEY -> {
            val left = ref.substringBefore(':').lowercase()
            // "storagebox:srv1" gives "srv1"; a per-server ref with no ':' gives null.
            if (left in PER_SERVER) ref.substringAfter(':', "").ifBlank { null } else null
        }
        else -> null
    }

    /** The " for <server>" suffix — empty when the id names no server or one of the
     *  own ids. */
    fun suffix(kind: Kind, ref: String, ctx: TidyContext): String {
        val id = serverIdOf(kind, ref) ?: return ""
        // Own ids, and ids whose name is unknown or blank, get no suffix.
        if (id in ctx.ownIds) return ""
        return ctx.nameOf(id)?.takeIf(String::isNotBlank)?.let { " for $it" }.orEmpty()
    }

    /** [base] tagged "(tag)", then "(tag 2)" and so on — first free wins. */
    fun tagged(base: String, tag: String, taken: Set<String>): String {
        var n = 1
        while (true) {
            val name = if (n == 1) "$base ($tag)" else "$base ($tag $n)"
            // Only the candidate is lowercased, so taken must already hold lowercased names. With
            // base "Key", tag "old" and "key (old)" taken, this gives "Key (old 2)".
            if (name.lowercase() !in taken) return name
            n++
        }
    }

    /** Builds a new system item, named and filed as the tidy plan would leave it. */
    fun fresh(
        vault: ServerVault,
        kind: Kind,
        label: String,
        account: String,
        secret: String,
        ctx: TidyContext = TidyContext.NONE,
    ): VaultItem {
        val item = VaultItem(id = "", kind = kind, name = label, secret = secret, account = account)
        // With no durable reference the item comes back unnamed, unfiled and without system facts.
        val naming = naming(kind, label, account) ?: return item
        // Plan the would-be item together with the vault's items so its name and
        // status match what a tidy pass would give it.
        val made = item.copy(id = "\u0000new", sys = mapOf("lv-ref" to naming.ref, "lv-group" to naming.group.code))
        // The would-be item is planned among all the vault's items so its name avoids theirs and
        // its retired status is decided the same way; it is picked out again by the id set above.
        val planned = Tidy.plan(vault.items() + made, ctx).firstOrNull { it.item.id == made.id }
        val folder = vault.folderId(naming.group.title, !vault.offline)
        // The retired status is added only when the plan retired the item, and the tidy mark only
        // when a folder was found.
        val sys = made.sys +
            (if (planned?.retired == true) mapOf("lv-status" to "retired") else emptyMap()) +
            (if (folder != null) mapOf("lv-tidy" to "2") else emptyMap())
        // The returned item keeps its empty id. When the plan yields no entry for it, the naming's
        // own name is used.
        return item.copy(name = planned?.name ?: naming.name, folderId = folder ?: "", sys = sys)
    }
}
