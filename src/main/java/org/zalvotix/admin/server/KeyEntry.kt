package org.zalvotix.admin.server

/** One SSH public key parsed from authorized_keys. */
data class KeyEntry(val fp: String, val type: String, val comment: String, val options: String)
