package org.zalvotix.admin.app

/**
 * Where an install can be reached from. [lan] is the bare IPv4 address read
 * from the `lan` section, or null when there is no valid one.
 * [setupAddress] is the address a brand-new device would use for setup.
 */
class AccessRead(
  val mode: String,
  val panel: String?,
  val setupDone: Boolean,
  val setupAddress: String?,
  val setupUntil: Long?,
  val lan: String?,
) {
  /**
   * Any mode other than these three, including an empty one, reads as "Not known".
   */
  val modeWords: String
    get() = when (mode) {
      "public" -> "From the internet"
      "vpn" -> "Only over its private network"
      "local" -> "On the home network"
      else -> "Not known"
    }
  companion object {
    /** A bare IPv4 address, with no netmask. */
    private val IPV4 = Regex(
      "(25[0-5]|2[0-4]\\d|1?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|1?\\d?\\d)){3}",
    )
    fun validAddress(a: String): Boolean = IPV4.matches(a.trim())

    /** Reads the `@@access`, `@@conf` and `@@lan` sections of [out]. Null when there is no `access:` line. */
    fun parse(out: String): AccessRead? {
      val s = plainText(out)
      fun sect(name: String): String = s.substringAfter("@@$name\n", "").substringBefore("@@")
      val mode = Regex("(?m)^access:\\s*(\\w+)").find(sect("access"))
        ?.groupValues?.get(1) ?: return null
      // Both `key=value` (quotes stripped) and `UPPER_KEY: value` lines are read.
      val fields = buildMap {
        for (line in (sect("access") + "\n" + sect("conf")).lineSequence()) {
          val eq = line.indexOf('=')
          val colon = line.indexOf(':')
          val parts = when {
            eq > 0 -> line.substring(0, eq).trim() to line.substring(eq + 1).trim().trim('"', '\'')
            // The colon form is taken only for all-caps keys, so a lowercase "access: public" line
            // never becomes a field. When a line has "=", that form is used first.
            colon > 0 && line.substring(0, colon).all { it.isUpperCase() || it == '_' } ->
              line.substring(0, colon) to line.substring(colon + 1).trim()
            else -> continue
          }
          // A later line overwrites an earlier one with the same key, so `conf` values win over
          // `access` values.
          put(parts.first, parts.second)
        }
      }
      return AccessRead(
        mode = mode,
        panel = fields["BIND_WEB"]?.takeIf { it.isNotBlank() },
        setupDone = fields["SETUP_COMPLETE"] == "true",
        setupAddress = fields["SETUP_BIND_WEB"]?.takeIf { it.isNotBlank() },
        setupUntil = fields["SETUP_EXPIRES"]?.toLongOrNull(),
        lan = sect("lan").trim().takeIf { validAddress(it) },
      )
    }
  }
}
