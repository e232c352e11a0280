package org.zalvotix.admin.ssh

/** One known_hosts line: its host patterns + the raw "<keytype> <base64>".
 *  `hashed` = the HashKnownHosts `|1|salt|hash` pattern; else `names`. */
data class KnownHost(val names: List<String>, val hashed: String?, val key: String)
