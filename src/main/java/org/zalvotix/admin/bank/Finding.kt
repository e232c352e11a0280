package org.zalvotix.admin.bank

// One audit finding: the label shown as the row, whether it fails the audit, and (for key rows)
// the fingerprint behind it.
data class Finding(val id: String, val bad: Boolean, val text: String, val fp: String? = null)
