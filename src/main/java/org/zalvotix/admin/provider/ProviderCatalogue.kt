/*
 * A fixed catalogue of service providers, and helpers that look entries up in it. The `all` list
 * is built once, when the object is first used, and none of its entries change afterwards. Callers
 * often pass ids with a `#` suffix. `baseId` cuts that suffix off before any id is compared, so
 * several keys on one account all resolve to a single catalogue entry. Every lookup walks `all` in
 * the order it is declared, using `firstOrNull` or `filter`. That makes declaration order
 * meaningful: single-result lookups return the earliest match, and list results keep catalogue
 * order. The only mutable state is the `previews` flag, which every caller of the object shares.
 */
package org.zalvotix.admin.provider

import org.zalvotix.admin.brand.Brand

/**
 * The catalogue of providers and what each one can do.
 *
 * Everything here is descriptive: UI description and product metadata, not live provider facts.
 */
object ProviderCatalogue {

    /**
     * Mutable, process-wide state on a singleton. It starts as false, and any assignment is seen
     * by every caller of the object for the rest of the process. Nothing in this object reads it,
     * so changing it has no effect on the lookups here.
     */
    var previews: Boolean = false

    /** The single API-token field most providers ask for. */
    private val tokenField: List<SecretField> = listOf(
        SecretField(
            key = "token",
            label = "API token",
            placeholder = "Paste it here",
        ),
    )

    /**
     * Provider ids may carry a `#` suffix when an account holds several keys. The catalogue keys
     * on the BASE id, the part before the `#`.
     */
    fun baseId(key: String): String = key.substringBefore('#')

    /** Every provider in the catalogue. */
    val all: List<ProviderInfo> = listOf(
        // ── Hosts (VPS / dedicated) ────────────────────────────────────────────────────
        ProviderInfo(
            id = "ovh",
            name = "OVH",
            jobs = listOf(ProviderJob.SERVERS, ProviderJob.DNS, ProviderJob.DOMAINS),
            level = ProviderLevel.FULL,
            country = "France",
            privacy = "French company, servers in Europe, Canada and the US. It sees your orders and your servers' traffic like any host.",
            canNow = mapOf(
                ProviderJob.SERVERS to "List, order, reinstall, restart and power servers; fresh console links",
                ProviderJob.DNS to "Show and change DNS records with a preview, a backup and undo; DNSSEC status; reverse DNS",
                ProviderJob.DOMAINS to "List domains with renewal dates; search and buy a new one",
            ),
            planned = listOf("Renewal reminders"),
            capabilities = setOf(
                Capability.CHECK_KEY,
                Capability.LIST_SERVERS, Capability.BUY_SERVERS, Capability.POWER_SERVERS,
                Capability.DNS_RECORDS, Capability.REGISTER_DOMAINS,
            ),
            steps = listOf(
                ConnectStep("Choose your region", "Europe, Canada or the US, as on your OVH account. The next page asks."),
                ConnectStep("Make an application on OVH's key page", "Sign in, then give it the name ZalvoTix and the description ZalvoTix app. OVH shows an application key and a secret."),
                ConnectStep("Paste the key and the secret", "They are kept in LibreVault and nowhere else."),
                ConnectStep("Press Connect and approve", "OVH's own page lists exactly what ${Brand.name} may do. Press Authorise."),
                ConnectStep("Done", "The app shows Connected and the rights it holds."),
            ),
            ready = true,
            signUpUrl = "https://www.ovhcloud.com/",
            guideUrl = "https://docs.ovhcloud.com/en/guides/manage-and-operate/api/first-steps",
            serversIn = listOf("France", "Germany", "Poland", "United Kingdom", "Italy", "Canada", "United States", "Singapore", "Australia", "India"),
            serversRecommended = true,
            serversAutomation = "full",
            tagline = "Large European cloud and domain company",
            nameserverPath = "Web Cloud, Domain names, the domain, DNS servers, Change DNS servers",
            recordPath = "Web Cloud, Domain names, the domain, DNS zone, Add an entry",
        ),

        ProviderInfo(
            id = "contabo", name = "Contabo",
            jobs = listOf(ProviderJob.SERVERS),
            level = ProviderLevel.FULL,
            country = "Germany",
            privacy = "German company, servers in Europe, the UK, the US, Asia and Australia. It sees your orders and your servers' traffic like any host.",
            canNow = mapOf(
                ProviderJob.SERVERS to "List, order and reinstall servers; fresh Debian with your SSH key; encrypted disk set-up",
            ),
            planned = listOf("Restart and power from a server's page"),
            capabilities = setOf(
                Capability.CHECK_KEY,
                Capability.LIST_SERVERS, Capability.BUY_SERVERS,
            ),
            steps = listOf(
                ConnectStep(
                    "Open Contabo's API page",
                    "Sign in to your customer control panel.",
                    url = "https://my.contabo.com/api/details",
                ),
                ConnectStep("Set an API password", "Contabo asks for a new password for the API on that page. Use one only for ${Brand.name}: it is not your website password."),
                ConnectStep("Copy the Client ID and the Client Secret", "Both are shown on the same page."),
                ConnectStep("Note the API user", "It is the email address you sign in to Contabo with."),
                ConnectStep("Paste the four codes below", "They are checked once with a read-only question and kept in LibreVault."),
            ),
            fields = listOf(
                SecretField(
                    key = "clientId",
                    label = "Client ID",
                    placeholder = "Shown on the API page",
                    secret = false,
                ),
                SecretField(
                    key = "clientSecret",
                    label = "Client secret",
                    placeholder = "Shown on the API page",
                ),
                SecretField(
                    key = "apiUser",
                    label = "API user",
                    placeholder = "Your Contabo email address",
                    secret = false,
                ),
                SecretField(
                    key = "apiPassword",
                    label = "API password",
                    placeholder = "The one you set on the API page",
                ),
            ),
            preview = true,
            signUpUrl = "https://contabo.com/en/vps/",
            caveat = "Contabo cannot price an order in advance, so the plan page shows its list prices and the final amount is on Contabo's invoice.",
            guideUrl = "https://my.contabo.com/api/details",
            serversIn = listOf("Germany", "United Kingdom", "United States", "Singapore", "Japan", "Australia", "India"),
            serversAutomation = "full",
            tagline = "German host with low-priced, large servers",
        ),

        // Njalla: DNS, domains and servers behind one token, paid from a prepaid wallet.
        ProviderInfo(
            id = "njalla",
            name = "Njalla",
            jobs = listOf(ProviderJob.DNS, ProviderJob.DOMAINS, ProviderJob.SERVERS),
            level = ProviderLevel.FULL,
            country = "Saint Kitts and Nevis",
            privacy = "Privacy company based in Saint Kitts and Nevis, with its servers in Sweden. It registers domains in its own name, so your details are not in the public record. Paid from a prepaid wallet.",
            canNow = mapOf(
                ProviderJob.SERVERS to "List, order and reinstall servers; fresh Debian with your SSH key",
                ProviderJob.DNS to "Show and change records safely, with a preview, a backup and undo",
                ProviderJob.DOMAINS to "List your domains with renewal dates; search and buy a new one from your wallet",
            ),
            planned = listOf("Restart and power from a server's page"),
            capabilities = setOf(
                Capability.CHECK_KEY,
                Capability.LIST_SERVERS,
                Capability.BUY_SERVERS,
                Capability.DNS_RECORDS,
                Capability.REGISTER_DOMAINS,
            ),
            steps = listOf(
                ConnectStep("Sign in to Njalla and open the API settings", "Settings, then API.", "https://njal.la/settings/api/"),
                ConnectStep(
                    "Make a token", "Add an access token. Leave the allowed methods and addresses open so ${Brand.name} can list, buy and edit.",
                    url = "https://njal.la/settings/api/",
                    settings = listOf("Comment" to "ZalvoTix"),
                ),
                ConnectStep("Copy the token now", "Paste it below. It is checked once with a read-only question and kept in LibreVault."),
                ConnectStep("Add credit to your wallet", "Needed for a domain or a server. The wallet is under Settings in your account.", "https://njal.la/settings/"),
            ),
            fields = listOf(
                SecretField(
                    key = "token",
                    label = "API token",
                    placeholder = "Paste it here",
                ),
            ),
            preview = true,
            signUpUrl = "https://njal.la/",
            caveat = "Njalla is paid from a prepaid wallet. Add credit in your account before you buy a domain or a server; the app checks the balance first and never orders when it is too low. Its servers have no rescue system, so the disk cannot be encrypted from the app.",
            guideUrl = "https://njal.la/api/",
            automation = "full",
            serversIn = listOf("Sweden"),
            serversAutomation = "full",
            tagline = "Registers domains in its own name for your privacy",
            mostPrivate = true,
            nameserverPath = "Domains, the domain, DNS settings",
            recordPath = "Domains, the domain, DNS settings, Add record",
        ),

        ProviderInfo(
            id = "hetzner-cloud", name = "Hetzner Cloud",
            jobs = listOf(ProviderJob.SERVERS, ProviderJob.STORAGE),
            level = ProviderLevel.FULL,
            country = "Germany",
            privacy = "German company, servers in Germany, Finland, the US and Singapore. Billed by the hour.",
            canNow = mapOf(
                ProviderJob.SERVERS to "List, order and reinstall servers with the real price of each place; fresh Debian with your SSH key; encrypted disk set-up",
                ProviderJob.STORAGE to "Give each server its own sub-account and folder on your Storage Box, and set up its backups there (not tried on a real box yet)",
            ),
            planned = listOf("Restart and power from a server's page"),
            capabilities = setOf(
                Capability.CHECK_KEY,
                Capability.LIST_SERVERS, Capability.BUY_SERVERS,
                Capability.STORE_BACKUPS,
            ),
            steps = listOf(
                ConnectStep(
                    "Sign in to the Hetzner Console and open (or make) the project for your servers",
                    "Keys belong to one project, so the servers ${Brand.name} sees are the ones in that project.",
                    url = "https://console.hetzner.cloud/",
                ),
                ConnectStep(
                    "Make an API token",
                    "In the project open Security, then API tokens, then Generate API token.",
                    url = "https://console.hetzner.cloud/",
                    settings = listOf("Description" to "ZalvoTix", "Permissions" to "Read & Write"),
                ),
                ConnectStep("Copy the token now", "Hetzner shows it only once. Paste it below."),
                ConnectStep(
                    "For backups: have a Storage Box",
                    "Order one at hetzner.com/storage/storage-box if you have none. Then open it, choose Settings, and switch on SSH support. ${Brand.name} cannot do that part for you.",
                    url = "https://console.hetzner.com/",
                ),
            ),
            fields = tokenField,
            preview = true,
            signUpUrl = "https://www.hetzner.com/cloud",
            guideUrl = "https://docs.hetzner.cloud/",
            serversIn = listOf("Germany", "Finland", "United States", "Singapore"),
            serversAutomation = "full",
            tagline = "German cloud host, billed by the hour",
        ),

        ProviderInfo(
            id = "upcloud", name = "UpCloud",
            jobs = listOf(ProviderJob.SERVERS),
            level = ProviderLevel.FULL,
            country = "Finland",
            privacy = "Finnish company, servers in Finland, Germany, the Netherlands, the UK, the US and Singapore. Billed by the hour.",
            canNow = mapOf(
                ProviderJob.SERVERS to "List, order and restart servers with the real price of each place; fresh Debian with your SSH key; encrypted disk set-up",
            ),
            planned = listOf("Show the account's credit"),
            capabilities = setOf(
                Capability.CHECK_KEY,
                Capability.LIST_SERVERS, Capability.BUY_SERVERS,
                Capability.POWER_SERVERS,
            ),
            steps = listOf(
                ConnectStep("Sign in to the UpCloud Control Panel", "Use the account the servers should belong to.", "https://hub.upcloud.com/"),
                ConnectStep(
                    "Make an API token",
                    "Open your account's API tokens page and make a new token. Give it no expiry limit you do not want, and leave the allowed addresses open so this computer can use it.",
                    url = "https://hub.upcloud.com/",
                    settings = listOf("Name" to "ZalvoTix"),
                ),
                ConnectStep("Copy the token now", "UpCloud shows it only once. Paste it below."),
            ),
            fields = tokenField,
            preview = true,
            freeCredit = FreeCredit("Up to €500 with their sign-up offers", "2026-11-03", "https://upcloud.com/products/cloud-servers/"),
            signUpUrl = "https://upcloud.com/products/cloud-servers/",
            caveat = "UpCloud has no rescue system, so the app encrypts the disk from a small helper server that runs for about 15 minutes in the same place and is deleted afterwards. It costs a few cents.",
            guideUrl = "https://developers.upcloud.com/1.3/24-api-tokens/",
            serversIn = listOf("Finland", "Germany", "Netherlands", "United Kingdom", "United States", "Singapore"),
            serversAutomation = "full",
            tagline = "Finnish cloud host with fast servers",
            about = "A Finnish cloud company that rents fast servers by the hour.",
        ),

        // AlphaVPS has no customer API, so its servers are ordered through its own website.
        ProviderInfo(
            id = "alphavps", name = "AlphaVPS",
            jobs = listOf(ProviderJob.SERVERS),
            level = ProviderLevel.WINDOW,
            country = "Bulgaria",
            privacy = "Bulgarian company, servers in Bulgaria, the UK, Germany and the US. It has no customer API: the app works through its website.",
            canNow = mapOf(
                ProviderJob.SERVERS to "Read its plans and places with stock, fill the order in, wait for the server and encrypt its disk. You sign in and pay on its website.",
            ),
            capabilities = setOf(Capability.LIST_SERVERS, Capability.BUY_SERVERS),
            preview = true,
            verifiable = false,
            signUpUrl = "https://alphavps.com/",
            caveat = "AlphaVPS has no way for apps to order servers, so the app works through AlphaVPS's own website in a private window. You sign in and pay there yourself; the app does the rest. It never presses pay, and nothing about your AlphaVPS account is kept.",
            serversIn = listOf("Bulgaria", "United Kingdom", "Germany", "United States"),
            serversAutomation = "window",
            tagline = "Low-priced servers, ordered through its website",
            about = "A Bulgarian host with low-priced cloud servers.",
        ),

        // DigitalOcean: only the token check so far; listing and ordering servers come with the
        // server wizard.
        ProviderInfo(
            id = "digitalocean", name = "DigitalOcean",
            jobs = listOf(ProviderJob.SERVERS),
            level = ProviderLevel.FULL,
            country = "United States",
            privacy = "US company, data centres worldwide. Subject to US law.",
            canNow = mapOf(
                ProviderJob.SERVERS to "Check the token. Listing and ordering servers comes with the server wizard.",
            ),
            planned = listOf("List and order servers"),
            capabilities = setOf(Capability.CHECK_KEY),
            ready = true,
            signUpUrl = "https://www.digitalocean.com/",
            serversIn = listOf("United States", "Canada", "United Kingdom", "Netherlands", "Germany", "Singapore", "India", "Australia"),
            tagline = "US cloud host with data centres worldwide",
            fields = tokenField,
            steps = listOf(
                ConnectStep("Sign in to DigitalOcean and open the API page", "", "https://cloud.digitalocean.com/account/api/tokens"),
                ConnectStep(
                    "Generate a new token", "", url = "https://cloud.digitalocean.com/account/api/tokens",
                    settings = listOf(
                        "Token name" to "ZalvoTix",
                        "Expiration" to "1 year (${Brand.name} warns you before it ends)",
                        "Scopes" to "Full access, or custom with at least \"account: read\"",
                    ),
                ),
                ConnectStep("Copy the token now", "DigitalOcean shows it only once. Paste it below."),
            ),
        ),

        // Any host without a customer API: the server is added by its address.
        ProviderInfo(
            id = "any-vps", name = "Any other provider",
            jobs = listOf(ProviderJob.SERVERS),
            level = ProviderLevel.HALF,
            country = "Your choice",
            privacy = "AlphaVPS and most small hosts have no customer API. Nothing is shared with them beyond what you buy.",
            canNow = mapOf(
                ProviderJob.SERVERS to "Add the server by its address; SSH, unlock, health and updates all work",
            ),
            capabilities = setOf(Capability.HOLD_SECRETS),
            steps = listOf(
                ConnectStep("Buy a server on the company's website", "Pick Debian 13 if you can. Write down the address and the root login they send."),
                ConnectStep("Add it to ${Brand.name}", "Press the button below and fill in what you know. ${Brand.name} does the rest over SSH, including the encrypted-disk setup from the wizard."),
            ),
            ready = true,
            verifiable = false,
        ),

        // ── DNS hosting ─────────────────────────────────────────────────────────────────
        ProviderInfo(
            id = "desec",
            name = "deSEC",
            jobs = listOf(ProviderJob.DNS),
            level = ProviderLevel.SINGLE,
            country = "Germany",
            privacy = "Non-profit DNS host in Germany, free, with DNSSEC. It sees which names you publish, nothing else.",
            canNow = mapOf(ProviderJob.DNS to "Show and change records one set at a time, with a preview, a backup and undo; DNSSEC details"),
            capabilities = setOf(Capability.CHECK_KEY, Capability.DNS_RECORDS),
            steps = listOf(
                ConnectStep("Sign in to deSEC (or register, it is free)", "", url = "https://desec.io/"),
                ConnectStep(
                    "Make a token",
                    "Open Token management and press the plus button.",
                    url = "https://desec.io/tokens",
                    settings = listOf(
                        "Name" to "ZalvoTix",
                        "Can manage tokens" to "On, so ${Brand.name} can make a key for one domain",
                        "Expiry (max age)" to "Leave empty",
                        "Allowed IP addresses" to "Leave as they are",
                    ),
                ),
                ConnectStep("Copy the token now", "deSEC shows it only once. Paste it below."),
            ),
            fields = tokenField,
            ready = true,
            signUpUrl = "https://desec.io/",
            guideUrl = "https://desec.readthedocs.io/en/latest/auth/tokens.html",
            freeDns = true,
            tagline = "Free, privacy-first DNS",
            about = "A free, non-profit DNS company. Open source, and it does not track you.",
            recommended = true,
        ),

        // ── DNS and domains ─────────────────────────────────────────────────────────────
        ProviderInfo(
            id = "namecheap",
            name = "Namecheap",
            jobs = listOf(ProviderJob.DNS, ProviderJob.DOMAINS),
            level = ProviderLevel.SINGLE,
            country = "United States",
            privacy = "US company. Free WHOIS privacy on most domains. It sees your domains and your DNS records.",
            canNow = mapOf(
                ProviderJob.DNS to "Show and change records safely (it reads the whole list, changes only what you asked and checks the rest is intact)",
                ProviderJob.DOMAINS to "List your domains with renewal dates; search and buy a new one",
            ),
            buyNote = "Namecheap only lets apps like ${Brand.name} connect once your account has \$50 in it, 20 domains or \$50 spent. Until then you'd add the records yourself.",
            capabilities = setOf(
                Capability.CHECK_KEY,
                Capability.DNS_RECORDS,
                Capability.REGISTER_DOMAINS,
            ),
            steps = listOf(
                ConnectStep(
                    "Turn on API access",
                    "Opens in a tab here · switch it on, accept the terms",
                    url = "https://ap.www.namecheap.com/settings/tools/apiaccess/",
                ),
                ConnectStep("Add this address under \"Whitelisted IPs\"", "", kind = "address"),
                ConnectStep("Copy the API key there", "It's filled in below by itself when you copy it"),
            ),
            fields = listOf(
                SecretField(
                    key = "apiUser",
                    label = "Username",
                    placeholder = "Your Namecheap username",
                    secret = false,
                ),
                SecretField(
                    key = "apiKey",
                    label = "API key",
                    // Namecheap keys are a 32-digit hex string.
                    placeholder = "Paste it here",
                    shape = "[0-9a-fA-F]{32}",
                ),
                SecretField(
                    key = "clientIp",
                    label = "This computer's public address",
                    placeholder = "The address you allowed",
                    secret = false,
                    aliases = listOf("client ip", "ip address", "whitelisted ip"),
                    shape = "\\d{1,3}(?:\\.\\d{1,3}){3}",
                    auto = true,
                ),
            ),
            ready = true,
            sellsDomainsHere = false,
            signUpUrl = "https://www.namecheap.com/",
            caveat = "Namecheap only allows API access on accounts with at least \$50 balance, 20 domains, or \$50 spent in the last two years. " +
                "It also only answers requests from a public address you have allowed, so a home connection whose address changes needs the list updated.",
            guideUrl = "https://www.namecheap.com/support/knowledgebase/article.aspx/9739/63/api-faq/",
            linkInfo = "Namecheap has no \"approve\" button, so you copy two things across: the address Namecheap should trust, and the API key it makes. The key is " +
                "checked once with a read-only question and kept only in LibreVault.",
            nameserverPath = "Domain List, Manage, Nameservers, Custom DNS",
            recordPath = "Domain List, Manage, Advanced DNS, Add New Record",
            automation = "semi",
            tagline = "Popular domain seller",
        ),

        ProviderInfo(
            id = "porkbun",
            name = "Porkbun",
            jobs = listOf(ProviderJob.DNS, ProviderJob.DOMAINS),
            level = ProviderLevel.SINGLE,
            country = "United States",
            privacy = "US domain seller. Free WHOIS privacy. API access is switched on per domain.",
            canNow = mapOf(
                ProviderJob.DNS to "Show and change records safely, with a preview, a backup and undo; hand over the DNSSEC fingerprint",
                ProviderJob.DOMAINS to "List your domains with renewal dates; search and buy a new one",
            ),
            caveat = "Porkbun switches API access on for each domain: open the domain's Details and turn on API ACCESS before its records can be read here.",
            capabilities = setOf(
                Capability.CHECK_KEY,
                Capability.DNS_RECORDS,
                Capability.REGISTER_DOMAINS,
            ),
            steps = listOf(
                ConnectStep("Sign in to Porkbun and open the API page", "Account, then API Access.", "https://porkbun.com/account/api"),
                ConnectStep("Make a key", "Create an API key. Porkbun shows an API key and a secret key.", url = "https://porkbun.com/account/api", settings = listOf("Name" to "ZalvoTix")),
                ConnectStep("Switch API access on for each domain", "Domain Management, the domain's Details, then API ACCESS on."),
                ConnectStep("Copy both keys now", "Porkbun shows the secret only once. Paste them below."),
            ),
            fields = listOf(
                SecretField(
                    key = "apiKey",
                    label = "API key",
                    placeholder = "Starts with pk1_",
                    aliases = listOf("apikey"),
                    shape = "pk1_[A-Za-z0-9]+",
                ),
                SecretField(
                    key = "secretKey",
                    label = "Secret key",
                    placeholder = "Starts with sk1_",
                    aliases = listOf("secretapikey"),
                    shape = "sk1_[A-Za-z0-9]+",
                ),
            ),
            preview = true,
            signUpUrl = "https://porkbun.com/",
            guideUrl = "https://kb.porkbun.com/article/190-getting-started-with-the-porkbun-api",
            nameserverPath = "Domain Management, Details, Authoritative Nameservers, Edit",
            recordPath = "Domain Management, DNS, Add",
            automation = "full",
            tagline = "Low-priced domain seller",
        ),

        ProviderInfo(
            id = "hetzner-dns",
            name = "Hetzner DNS",
            jobs = listOf(ProviderJob.DNS),
            level = ProviderLevel.SINGLE,
            country = "Germany",
            privacy = "German company. Free DNS hosting for domains registered anywhere.",
            canNow = mapOf(
                ProviderJob.DNS to "Show and change records safely, with a preview, a backup and undo; start DNS for a domain registered elsewhere",
            ),
            capabilities = setOf(Capability.CHECK_KEY, Capability.DNS_RECORDS),
            steps = listOf(
                ConnectStep("Sign in to the Hetzner DNS Console", "", "https://dns.hetzner.com/"),
                ConnectStep(
                    "Make an API token",
                    "Open your profile menu, then API tokens, then Create access token.",
                    url = "https://dns.hetzner.com/settings/api-token",
                    settings = listOf("Name" to "ZalvoTix"),
                ),
                ConnectStep("Copy the token now", "Hetzner shows it only once. Paste it below."),
            ),
            fields = tokenField,
            preview = true,
            signUpUrl = "https://www.hetzner.com/dns-console",
            guideUrl = "https://docs.hetzner.com/dns-console/dns/general/api-access-token/",
            freeDns = false,
            automation = "full",
            tagline = "Free DNS hosting",
        ),

        // ── Storage and network ─────────────────────────────────────────────────────────
        ProviderInfo(
            id = "backblaze-b2",
            name = "Backblaze B2",
            jobs = listOf(ProviderJob.STORAGE),
            level = ProviderLevel.SINGLE,
            country = "United States",
            privacy = "US company with data centres in the US and the EU. Object storage; backups are encrypted before upload.",
            canNow = mapOf(ProviderJob.STORAGE to "Check the key and find the bucket it can reach"),
            planned = listOf("Use a bucket as a ZalvoTix backup destination"),
            capabilities = setOf(Capability.CHECK_KEY, Capability.STORE_BACKUPS),
            steps = listOf(
                ConnectStep(
                    "Sign in to Backblaze and make a bucket for the backups",
                    "Buckets, then Create a bucket. Keep Private and leave encryption on.",
                    url = "https://secure.backblaze.com/b2_buckets.htm",
                    settings = listOf("Bucket name" to "a name only you use", "Files in bucket" to "Private"),
                ),
                ConnectStep(
                    "Make an application key for that bucket only",
                    "Application Keys, then Add a New Application Key. Do not use the master key.",
                    url = "https://secure.backblaze.com/app_keys.htm",
                    settings = listOf(
                        "Name of key" to "ZalvoTix",
                        "Allow access to bucket" to "the bucket you just made",
                        "Type of access" to "Read and Write", "File name prefix" to "Leave empty",
                    ),
                ),
                ConnectStep("Copy both codes now", "The Key ID and the application key. Backblaze shows the key only once. Paste them below."),
            ),
            fields = listOf(
                SecretField(key = "keyId", label = "Key ID", placeholder = "Starts with a number", secret = false),
                SecretField(key = "key", label = "Application key", placeholder = "Paste it here"),
            ),
            ready = true,
            signUpUrl = "https://www.backblaze.com/cloud-storage",
        ),

        // ── VPN ────────────────────────────────────────────────────────────────────────
        ProviderInfo(
            id = "mullvad",
            name = "Mullvad",
            jobs = listOf(ProviderJob.VPN),
            level = ProviderLevel.SINGLE,
            country = "Sweden",
            privacy = "Swedish VPN. No email needed, only an account number, and it says it keeps no activity logs.",
            canNow = mapOf(ProviderJob.VPN to "Keep the account number safe in LibreVault"),
            planned = listOf("Route chosen servers through Mullvad"),
            capabilities = setOf(Capability.VPN_ACCOUNT, Capability.HOLD_SECRETS),
            steps = listOf(
                ConnectStep("Make an account on Mullvad's site (no email needed)", "Pay for time on it, then note the account number.", "https://mullvad.net/en/account/create"),
                ConnectStep("Paste the account number below", "It is 16 digits."),
            ),
            fields = listOf(SecretField(key = "account", label = "Account number", placeholder = "16 digits")),
            ready = true,
            verifiable = false,
            signUpUrl = "https://mullvad.net/",
            caveat = "Mullvad has no public way to check an account number, so ${Brand.name} only checks that it has 16 digits and keeps it in LibreVault. " +
                "The number is also your login: keep it private.",
        ),
    )

    /**
     * Strips the `#` suffix first, so `"ovh#2"` and `"ovh"` both return the same entry. The match
     * is exact and case-sensitive: `"OVH"` finds nothing, and neither does an id absent from the
     * catalogue. In those cases the result is null rather than an exception, so callers must
     * handle a missing provider. Each element's test recomputes `baseId`, which is only a
     * substring cut.
     */
    fun byId(id: String): ProviderInfo? = all.firstOrNull { it.id == baseId(id) }

    /** The first built provider that offers free DNS hosting, or `null` if there is none. */
    val managed: ProviderInfo? get() = all.firstOrNull { it.freeDns && it.built }

    /**
     * The domain or DNS provider whose name appears in [name] (ignoring case), or `null` when
     * [name] is null or blank or names none of them.
     */
    fun registrarNamed(name: String?): ProviderInfo? {
        // The name is lowercased before the blank check. A null, empty or whitespace-only name
        // returns null at once and never reaches the scan. Lowercasing here, and lowercasing each
        // provider name below, makes the comparison case-insensitive on both sides.
        val wanted = name?.lowercase()?.takeIf { it.isNotBlank() } ?: return null
        // Only entries with the DOMAINS job or a non-null `nameserverPath` are candidates. An
        // entry with neither is never returned, even when its name appears word for word. The test
        // asks whether the supplied text contains the provider's name, not the other way round. So
        // `"Xyz Registrar Inc."` matches a provider named `"Xyz"`, while the text `"Xy"` does not.
        // If several names appear in the text, the entry declared first in `all` wins.
        return all.firstOrNull { p ->
            (ProviderJob.DOMAINS in p.jobs || p.nameserverPath != null) &&
                wanted.contains(p.name.lowercase())
        }
    }

    /** The providers worth showing for one job, in catalogue order. */
    fun forJob(job: ProviderJob): List<ProviderInfo> = all.filter { job in it.jobs }

    /** The connected providers (matched by base id) that have [capability], in catalogue order. */
    fun with(capability: Capability, connected: Collection<String>): List<ProviderInfo> {
        // Every connected id is reduced to its base id. Keys such as `"x#1"` and `"x#2"` therefore
        // both count as provider `"x"`. Because the filter walks `all` rather than `connected`,
        // each provider appears at most once, whatever the duplicates. Results come back in
        // catalogue order, not the order of `connected`. The test uses the `capabilities` set
        // only, not the `canNow` text. Unknown ids are dropped silently, and an empty collection
        // gives an empty list.
        val names = connected.map { baseId(it) }
        return all.filter { it.id in names && capability in it.capabilities }
    }
}
