package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.Capability
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.safety.DomainFact
import org.zalvotix.admin.safety.Finding
import org.zalvotix.admin.safety.Outcome
import org.zalvotix.admin.safety.Safety
import org.zalvotix.admin.safety.ServerFact
import org.zalvotix.admin.safety.World
import org.zalvotix.admin.ui.hostedBy

/**
 * The state behind the Safety section: gathers servers, domains and backup
 * providers into plain facts and hands them to Safety for checks and what-if.
 */
class SafetyHub(private val c: Controller) {
  /** The company currently chosen for a what-if, if any. */
  var whatIfCompany by mutableStateOf<String?>(null)

  /** The company a server depends on, as shown to Safety. */
  fun companyOf(s: Server): String {
    val paired = s.paired
    return when {
      // Checked before the provider type, so a paired member server is counted as someone else's
      // whatever its provider.
      paired?.isMember == true -> "Someone else's server"
      s.provider.type == ProviderType.OVH -> "OVH"
      s.provider.type == ProviderType.ALPHAVPS -> "AlphaVPS"
      s.provider.type == ProviderType.CONTABO -> "Contabo"
      s.provider.type == ProviderType.NJALLA -> "Njalla"
      s.provider.type == ProviderType.HETZNER -> "Hetzner"
      s.provider.type == ProviderType.UPCLOUD -> "UpCloud"
      // Any other named host is known by the host part of its client area URL.
      s.provider.type == ProviderType.OTHER ->
        s.provider.clientAreaUrl?.substringAfter("://")?.substringBefore('/')?.removePrefix("www.")
          ?.takeIf { it.isNotBlank() } ?: "Another company (${s.name})"
      else -> {
        // When hostedBy gives null, the server ends up as an unknown company named after itself.
        val by = hostedBy(c, s)
        // A server at home counts as "Home" unless its address is known and public.
        if (by?.how == HostedBy.How.HOME) {
          val ip = c.dnsWanted.ipOf(s)
          // A public address falls through to the host's company; no address at all still counts
          // as home.
          if (ip == null || Commands.isPrivateAddress(ip)) return "Home"
        }
        by?.company?.name ?: "An unknown company (${s.name})"
      }
    }
  }

  /** The company behind a storage provider, or empty if the catalogue has no name for it. */
  private fun storageCompany(id: String): String =
    when (ProviderCatalogue.baseId(id)) {
      "backblaze-b2" -> "Backblaze"
      "hetzner-storage" -> "Hetzner"
      "digitalocean" -> "DigitalOcean"
      "hetzner-cloud" -> "Hetzner"
      else -> ProviderCatalogue.byId(id)?.name.orEmpty()
    }

  /**
   * What Safety sees of the running system.
   *
   * @param only when given, the world is narrowed to that server, the backup
   *   servers and its backup source, and the domains it serves.
   */
  fun world(only: Server? = null): World {
    val all = c.liveServers()
    // Servers of someone else are left out.
    val users = all.filterNot { it.paired?.isMember == true }
    // The chosen server is kept even if it belongs to someone else, and leads the list; its id is
    // excluded below so it appears once.
    val servers = if (only == null) users else listOf(only) + users.filter {
      // Besides the chosen server, only backup-role servers and the one named as its backup source
      // stay.
      it.id != only.id && (Roles.of(it) == Role.BACKUP || c.backupServers.sourceFor(only)?.first?.id == it.id)
    }
    val dns = c.domains.rows()
    // A domain stays when the chosen server is its home or one of the servers it is also on.
    val domains = if (only == null) dns else dns.filter {
      it.home?.id == only.id || it.alsoOn.any { s -> s.id == only.id }
    }
    return World(
      servers = servers.map {
        // hasMail looks only at the domains kept above, so a narrowed world ignores mail domains
        // of other servers.
        ServerFact(
          id = it.id,
          name = it.name,
          company = companyOf(it),
          isBackup = Roles.of(it) == Role.BACKUP || c.backupServers.isBackupServer(it),
          // Mail runs here if a mail app is installed or a mail domain points at it.
          runsMail = (it.apps ?: emptyList()).any { app -> app in setOf("stalwart", "librepost") } ||
            domains.any { row -> row.mail && row.servers.any { s -> s.id == it.id } },
        )
      },
      domains = domains.map { row ->
        DomainFact(
          row.name,
          row.registrar,
          row.answeredBy,
          row.servers.map { it.id },
        )
      },
      // The companies behind the connected providers that can store backups.
      storage = ProviderCatalogue.with(
        Capability.STORE_BACKUPS, c.providers.connectedIds,
      ).map { p -> storageCompany(p.id) }.filter { it.isNotBlank() }.distinct(),
      scoped = only != null,
    )
  }

  /** The safety findings for the world. */
  fun findings(only: Server? = null): List<Finding> = Safety.check(world(only))

  /** The companies a what-if can be asked about. */
  fun companies(only: Server? = null): List<String> = Safety.companies(world(only))

  /** What losing one company would mean. */
  fun outcome(company: String, only: Server? = null): Outcome = Safety.whatIf(world(only), company)
}
