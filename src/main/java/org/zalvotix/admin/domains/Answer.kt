package org.zalvotix.admin.domains

/** One resolver's answer for a name: its records, the rcode, and whether it
 *  was reached at all. An unreached resolver proves nothing either way. */
class Answer(
    val reached: Boolean,
    val rcode: Int,
    val records: List<DnsRecord>,
) {
    fun of(type: String) = records.filter { it.type == type }
    /**
     * An unreached resolver never counts as missing, and any record at all clears it.
     */
    val missing: Boolean get() = reached && of("A").isEmpty() && records.isEmpty()
}
