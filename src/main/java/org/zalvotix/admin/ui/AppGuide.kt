package org.zalvotix.admin.ui

/**
 * Links an app's guide on the wiki by its id. Only ids listed in [SLUGS] have a wiki page, so the link
 * is offered only for those.
 */
object AppGuide {
    /**
     * Ids must match a wiki page slug exactly. There is no prefix fallback as in AppIcons, so
     * "nextcloud_x" gets no link even though "nextcloud" does. An app that gains a wiki page needs
     * its id added here, or its guide link never appears.
     */
    private val SLUGS = setOf(
        "adguard", "audiobookshelf", "authelia", "backupsink", "bazarr", "bookstack", "connect", "connect_accounts", "crowdsec", "cryptpad", "dashy",
        "decypharr", "drawio", "files", "fmd", "forgejo", "friendica", "funkwhale", "gitea", "gluetun", "grafana",
        "headscale", "homeassistant", "immich", "invidious", "ittools", "jellyfin", "jitsimeet", "kavita", "libremoney",
        "zalvotix_ip", "librepost", "librestun", "libretranslate", "librevault", "linkding",
        "mastodon", "matrix", "mattermost", "mobilizon", "mosquitto", "navidrome", "nextcloud", "nodered",
        "ntfy", "ollama", "onlyoffice", "openclaw", "openwakeword", "openwebui", "owncast", "owncloud", "pairdrop",
        "paperless", "peertube", "pihole", "piper", "privatebin", "prometheus", "prowlarr", "radarr", "rallly", "redlib",
        "rocketchat", "screego", "searxng", "seerr", "snappymail", "sonarr", "soundcloak", "speedtest", "stalwart",
        "stirlingpdf", "stoat", "syncthing", "traefik", "trilium", "trivy", "unbound", "uptimekuma", "vane", "vaultwarden",
        "vikunja", "whisper", "wireguard", "writefreely", "zigbee2mqtt", "zulip",
    )

    /** The guide URL for [app], or null when the app has no wiki page. */
    fun url(app: String): String? = if (app in SLUGS) "https://wiki.project.example/apps/$app/" else null
}
