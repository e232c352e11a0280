package org.zalvotix.admin.provider

import org.zalvotix.admin.model.ProviderType

/**
 * One machine on a provider's books, as the provider reports it.
 *
 * [price] and the related fields are best effort: a provider that does not say
 * leaves them null.
 */
class RemoteServer(
    val provider: ProviderType,
    val id: String,
    val name: String,
    val ip: String?,
    val plan: String,
    /** What [plan] actually is, in words ("3 vCPU · 8 GB RAM · 80 GB SSD"). */
    val specs: String,
    val place: String?,
    val state: String,
    /** When it runs out, or null when the provider does not say. */
    val expires: String?,
    val autoRenew: Boolean?,
    /** True while the server is booted into its rescue system rather than the
     *  operating system. */
    val inRescue: Boolean = false,
    /** What you pay for it, and over how long. Null when the provider does not say. */
    val price: Double? = null,
    val currency: String? = null,
    /** The span [price] covers. */
    val priceMonths: Int? = null,
    val kind: ServerKind = ServerKind.VPS,
    val hardware: ServerHardware? = null,
) {
    /** The largest single drive in the box, in GB, from [hardware] when it lists
     *  sized disks, else read from [specs]. Null when neither says. */
    fun diskGb(): Long? {
        // Disks with zero count or no size are skipped; if none remain, specs is parsed instead.
        hardware?.disks?.filter { it.count > 0 && it.sizeGb != null }?.maxOfOrNull { it.sizeGb!! }?.let { return it }
        // A drive word must follow, so "3 vCPU · 8 GB RAM · 80 GB SSD" gives 80, not 8. The first
        // match wins.
        val match = Regex("""(\d+(?:\.\d+)?)\s*(GB|TB)\s*(?:disk|SSD|NVMe|SATA|HDD)""", RegexOption.IGNORE_CASE)
            .find(specs) ?: return null
        val n = match.groupValues[1].toDouble()
        // TB is decimal and fractions are cut: "1.5 TB NVMe" gives 1500.
        return (if (match.groupValues[2].equals("TB", true)) n * 1000 else n).toLong()
    }

    /** The size shown next to the name, drawn from [hardware] when there is any
     *  (`cpu · ram · storage`, decimal GB and TB), and [specs] otherwise. */
    fun sizeLine(): String {
        val hw = hardware ?: return specs
        val parts = listOfNotNull(
            hw.cores?.let { "$it cores" },
            hw.ramGb?.let { "$it GB" },
            hw.disks
                .filter { it.count > 0 }
                .joinToString(" + ") { disk ->
                    val gb = disk.sizeGb
                    val capacity = when {
                        gb == null -> "?"
                        // Only whole terabytes switch units: 2000 shows "2 TB", 1500 stays "1500
                        // GB".
                        gb >= 1000 && gb % 1000 == 0L -> "${gb / 1000} TB"
                        else -> "$gb GB"
                    }
                    "${disk.count} × $capacity"
                }
                .takeIf { it.isNotBlank() },
        )
        // With no cores, RAM or counted disks, nothing joins, so specs is shown.
        return parts.joinToString(" · ").ifBlank { specs }
    }
}
