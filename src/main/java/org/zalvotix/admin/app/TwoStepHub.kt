package org.zalvotix.admin.app

import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * THE COMPANY TWO-STEP DIRECTORY — which companies have a second code turned on
 * for the account.
 *
 * Two-step belongs to the ACCOUNT at the company, not to a product. So it is
 * ONE tick per company here, shared by every service set up against that company.
 */
class TwoStepHub(private val c: Controller) {

      /** Whether the second code is already on at this company. A store, never invented. */
      fun companyOn(id: String): Boolean = id in c.settings.companyTwoStep

      /**
       * Record that two-step is on (or off) at this company. This is the only
       * place that flag is set — nothing infers it. Off removes it; the stored
       * set keeps only what was deliberately ticked.
       */
      fun tickCompany(id: String, on: Boolean) {
            // A repeat tick must not add the id twice, hence distinct; turning off an id that was
            // never on leaves the list unchanged.
            val next = if (on) (c.settings.companyTwoStep + id).distinct() else (c.settings.companyTwoStep - id)
            c.updateSettings(c.settings.copy(companyTwoStep = next))
      }

      /**
       * Which of the companies we hold credentials for are still to be ticked.
       * Derived every time, so a company already ticked is skipped, and one that
       * came in later is picked up the next time round.
       */
      fun companiesToCheck(): List<String> =
            c.providers.connectedIds.map { ProviderCatalogue.baseId(it) }.distinct()
                  .filterNot { companyOn(it) }

      /**
       * pageFor prefers the PAGES entry and falls back to the catalogue's sign-up page; an id
       * found in neither gets null. The three Hetzner ids all point at the same account profile
       * page.
       */
      companion object {
            /** Security pages per company; the catalogue's sign-up page is used for the rest. */
            val PAGES = mapOf(
                  "ovh"             to "https://www.ovh.com/manager/#/dedicated/useraccount/security",
                  "hetzner-cloud"   to "https://accounts.hetzner.com/account/profile",
                  "hetzner-dns"     to "https://accounts.hetzner.com/account/profile",
                  "hetzner-storage" to "https://accounts.hetzner.com/account/profile",
                  "namecheap"       to "https://ap.www.namecheap.com/profile/security",
                  "digitalocean"    to "https://cloud.digitalocean.com/account/security",
                  "contabo"         to "https://my.contabo.com/account/security",
                  "porkbun"         to "https://porkbun.com/account/security",
                  "backblaze-b2"    to "https://secure.backblaze.com/account_settings.htm",
                  "upcloud"         to "https://hub.upcloud.com/account/security",
                  "mullvad"         to "https://mullvad.net/en/account",
                  "desec"           to "https://desec.io/account",
                  "njalla"          to "https://njal.la/settings/",
            )

            /**
             * Where to turn second-step ON at this company. Null when there is no
             * page to send anyone to.
             */
            fun pageFor(id: String): String? = PAGES[id] ?: ProviderCatalogue.byId(id)?.signUpUrl
      }
}
