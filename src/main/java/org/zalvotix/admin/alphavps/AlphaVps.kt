package org.zalvotix.admin.alphavps

import java.util.Locale

/**
 * Fixed facts about AlphaVPS: its addresses, the store groups, the client-area
 * pages and actions that may be used, and plain words for its service states.
 */
object AlphaVps {

  const val NAME = "AlphaVPS"

  const val HOST = "alphavps.com"

  const val BASE = "https://alphavps.com/clients/"

  /** Where you land after logging in. */
  const val START = "https://alphavps.com/clients/clientarea.php"

  /** The VPS service list, relative to [BASE]. */
  const val SERVICES = "clientarea.php?action=products&serviceType=vps"

  const val LOGIN = "https://alphavps.com/clients/login"

  const val TERMS_URL = "https://alphavps.com/clients/terms"

  /** The system asked for when ordering. */
  const val OS_WANTED = "Debian 12"

  /** The store groups whose plans are listed. */
  val GROUPS = listOf(
    "cheap-cloud-vps",
    "performance-cloud-vps",
    "ryzen-vps",
    "hdd-kvm-storage-virtual-servers",
  )

  fun storeUrl(group: String) = BASE + "store/" + group
  fun planUrl(planPath: String) = BASE + "store/" + planPath.trim('/')
  fun serviceUrl(id: String) = BASE + "clientarea.php?action=productdetails&id=" + id

  /** True only for https addresses on alphavps.com or one of its subdomains. */
  fun trustedHost(url: String?): Boolean =
    url?.startsWith("https://") == true &&
        url.substringAfter("://").substringBefore('/').substringBefore('?')
          .substringBefore('#').substringAfterLast('@').substringBefore(':').lowercase().let {
            it == "alphavps.com" || it.endsWith(".alphavps.com")
          }

  /** The service actions that may be posted. */
  val ACTIONS = setOf("detailsVM", "rescueModeEnable", "rescueModeDisable")

  /**
   * The client-area pages that may be fetched: store pages short of checkout,
   * emptying the cart, service lists and a single service's page.
   */
  fun getAllowed(path: String): Boolean {
    // Accepts a bare path, one starting "/clients/", or a full client-area address. All three
    // reduce to the same relative form.
    val p = path.removePrefix("/clients/").removePrefix("https://alphavps.com/clients/")
    // "checkout" and "..", also percent-encoded or in any case, are refused anywhere in a store
    // path, so store browsing stops before an order is placed.
    val d = p.replace(Regex("%([0-9A-Fa-f]{2})")) { it.groupValues[1].toInt(16).toChar().toString() }.lowercase()
    return (p.startsWith("store/") && !d.contains("..") && !d.contains("checkout")) ||
        p == "cart.php?a=empty" ||
        p.startsWith("clientarea.php?action=products&serviceType=") ||
        Regex("""clientarea\.php\?action=productdetails&id=\d{1,12}""").matches(p)
  }

  /** Plain words for a service state as the provider reports it. */
  fun stateWords(s: String): String = when (s.lowercase()) {
    "running", "active", "online" -> "Running"
    "offline", "stopped", "shutoff" -> "Switched off"
    "rebooting" -> "Restarting"
    "" -> "Unknown"
    else -> s.replaceFirstChar { it.uppercase() }
  }
}
