package org.zalvotix.admin.app

/**
 * What the remembered vault holds for one server: its items, grouped by the
 * backup place they belong to.
 */
class KeptKeys(val serverId: String, val name: String, val at: Long, val items: List<EscrowItem>) {

    /** The backup places that have a repository item, in index order. */
    fun places(): List<KeptPlace> = items
        .mapNotNull { i -> EscrowRead.placeOf(i.id)?.let { it to i } }
        .groupBy({ it.first }, { it.second })
        .filter { (_, its) -> its.any { it.id.endsWith(":repo") } }
        .map { (n, its) ->
            KeptPlace(
                n,
                (its.firstNotNullOfOrNull { it.fields["Location"] } ?: "").ifBlank { "Backup place $n" },
                its.firstNotNullOfOrNull { it.fields["Type"] }     ?: "",
                its.firstNotNullOfOrNull { it.fields["Host"] }     ?: "",
            )
        }
        .sortedBy { it.index }

    /**
     * Unlike places(), this needs no repository item; ids that placeOf can't place (null) never
     * match, so an unknown index gives an empty list.
     */
    fun itemsOf(place: Int): List<EscrowItem> = items.filter { EscrowRead.placeOf(it.id) == place }
}
