package org.zalvotix.admin.domains

// What came back about DNSSEC for one zone, in the same shape whichever resolver brought
// it: the DS records the parent holds, and the zone's DNSKEYs. Both lists may be empty.

class DnssecInfo(val ds: List<DsRecord>, val keys: List<DnsKey>) {
    // The DS record to show: the first with digest type 2 (SHA-256), otherwise the first there is.
    val main get() = ds.firstOrNull { it.digestType == 2 } ?: ds.firstOrNull()
    val empty get() = ds.isEmpty() && keys.isEmpty()
}
