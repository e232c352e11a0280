package org.zalvotix.vault.ui

import org.zalvotix.admin.status.Fmt

/** "1 item" / "3 items": the count with its word, the plural taking an s unless given. */
internal fun plural(n: Int, one: String, many: String = one + "s"): String = "$n " + if (n == 1) one else many

/** How long before [now] [then] was, as "just now" or "N minutes ago". */
internal fun ago(now: Long, then: Long): String = Fmt.ago(then, now)

/** The same, read off the count: 3.plural("item") is "3 items". */
@JvmName("pluralOf")
internal fun Int.plural(one: String, many: String = one + "s"): String = plural(this, one, many)
