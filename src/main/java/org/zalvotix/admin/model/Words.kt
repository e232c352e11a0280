package org.zalvotix.admin.model

import java.security.SecureRandom

private val idRandom = SecureRandom()

/** A fresh random id for a record made on this device: 16 hex digits. */
fun newId(): String = ByteArray(8).also { idRandom.nextBytes(it) }.joinToString("") { "%02x".format(it) }

/** "1 key", "3 keys": the count with the word, [many] when it is not one. */
fun plural(n: Int, one: String, many: String = one + "s"): String = "$n " + if (n == 1) one else many

/** The same as [plural] for a count on the left: `keys.size.plural("key")`. */
@JvmName("pluralOf")
fun Int.plural(one: String, many: String = one + "s"): String = plural(this, one, many)
