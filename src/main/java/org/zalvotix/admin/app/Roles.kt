package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * What a server is for, worked out from what is known about it.
 */
object Roles {
    /** Whether a server runs a product. `null` means we don't know. */
    fun has(s: Server, p: Product): Boolean? {
        if (p == Product.ZALVOTIX && s.runsZalvoTix == true) return true
        // A known apps list answers for every product, unless the runsZalvoTix shortcut above
        // already did.
        s.apps?.let { return p.id in it }
        // A known runsZalvoTix answers for ZalvoTix only.
        s.runsZalvoTix?.let {
            // With no apps list and runsZalvoTix false, ZALVOTIX gives false and every other
            // product gives null.
            return if (p == Product.ZALVOTIX) false else null
        }
        return null
    }

    /** The role a server is shown under. */
    fun of(s: Server): Role = when {
        // Checked first, so a member shows as MEMBER even when it runs backup.
        s.paired?.isMember == true -> Role.MEMBER
        // Checked before ZalvoTix, so a server with both apps shows as BACKUP.
        s.apps?.contains(Product.BACKUP.id) == true -> Role.BACKUP
        s.paired != null || s.runsZalvoTix == true ||
            s.apps?.contains(Product.ZALVOTIX.id) == true -> Role.ZALVOTIX
        else -> Role.OTHER
    }
}
