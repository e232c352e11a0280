package org.zalvotix.admin.brand

/**
 * The brand the running build presents to the user and the system.
 *
 * Feature code never names a brand: it asks `Brand.actionPrefix`,
 * `Brand.website`, and so on, so a client built from a different
 * brand changes text and the OS-facing contract strings without a
 * single change in the UI.
 *
 * Every value is read from [BrandValues]. This object is the only code
 * that knows where the values come from; the rest of the product
 * depends on this type and nothing else.
 */
public object Brand {

    /** The brand values of this build. */
    public val data: BrandData = BrandValues.data

    /** Product name on user-facing surfaces. */
    public val name: String get() = data.name

    /**
     * Boolean switch read from the brand data. The stock map holds the text "on" for this key, so
     * BrandData turns that text into this Boolean.
     */
    public val webview: Boolean get() = data.webview

    /** Short name for app bars and notifications. */
    public val shortName: String get() = data.shortName

    /** Visible vendor string. */
    public val vendor: String get() = data.vendor

    /** Brand id. */
    public val id: String get() = data.id

    /** The application package id. */
    public val packageId: String get() = data.packageId

    /** Package suffix for the pre-release channel. */
    public val previewSuffix: String get() = data.previewSuffix

    /** Package suffix for a demo install. */
    public val demoSuffix: String get() = data.demoSuffix

    /** Deep-link scheme. */
    public val scheme: String get() = data.scheme

    /** The start that every deep link begins with. */
    public val linkStart: String get() = data.linkStart

    /** Action prefix for intents and Linux D-Bus actions. */
    public val actionPrefix: String get() = data.actionPrefix

    /** SHA-256 signing certs of the operator's own releases. */
    public val certSha256: Set<String> get() = data.certSha256

    /** The operator's first-party partner apps. */
    public val partners: List<BrandPartner> get() = data.partners

    /**
     * Package id of the VPN app, e.g. org.zalvotix.vpn in the stock values. It is not one of
     * the partners.
     */
    public val vpnPackage: String get() = data.vpnPackage

    /** Public URLs. */
    public val website: String get() = data.website

    /**
     * Nullable, unlike website, so callers must handle a brand with no support link.
     */
    public val supportUrl: String? get() = data.supportUrl

    /**
     * Nullable as well; a brand need not publish a source link.
     */
    public val sourceUrl: String? get() = data.sourceUrl

    /** Update-check endpoint and its host. */
    public val updateUrl: String? get() = data.updateUrl

    /**
     * Nullable like updateUrl. In the stock values it is the host part of that URL.
     */
    public val updateHost: String? get() = data.updateHost

    /**
     * Update-check switch, kept apart from the nullable endpoint and host above.
     */
    public val updatesOn: Boolean get() = data.updatesOn

    /** Linux packaging. */
    public val linuxPackage: String get() = data.linuxPackage

    /**
     * Absolute Linux install path, e.g. /opt/zalvotix-desktop.
     */
    public val installDir: String get() = data.installDir

    /**
     * Command name, e.g. zalvotix-app in the stock values.
     */
    public val cliName: String get() = data.cliName

    /** The desktop app's Wayland/X11 window class. */
    public val windowClass: String get() = data.windowClass

    /** The app's data directory under the user's config root. */
    public val appDir: String get() = data.appDir

    /** The previous app directory. */
    public val oldAppDir: String get() = data.oldAppDir

    /** The libsecret application name (keyring persistence). */
    public val libsecretApp: String get() = data.libsecretApp

    /** The privileged networks helper's install name and socket locations. */
    public val helperName: String get() = data.helperName

    /**
     * Default socket path, e.g. /run/zalvotix-networks/lpnet.sock.
     */
    public val socketPath: String get() = data.socketPath

    /**
     * This is the name of an environment variable, not its value, e.g.
     * ZALVOTIX_NETWORKS_SOCKET.
     */
    public val socketEnv: String get() = data.socketEnv

    /**
     * Must equal the action id declared in the installed polkit policy, or the authorization check
     * cannot match it.
     */
    public val polkitAction: String get() = data.polkitAction

    /** Windows identity. */
    public val winAppDir: String get() = data.winAppDir

    /**
     * Windows pipe name for the helper, e.g. zalvotix-networks. It is a bare name, not a full
     * pipe path.
     */
    public val winPipe: String get() = data.winPipe

    /** True for the stock ZalvoTix build. */
    public val isStock: Boolean get() = data.isStock

    /** Scope a local name to this brand, for keyring and store keys. */
    public fun scope(local: String): String = data.scope(local)

    /** Build an action name from a local suffix. */
    public fun action(name: String): String = data.action(name)

    /** Qualify a local suffix so it does not collide across apps. */
    public fun appAction(name: String): String = data.appAction(name)
}
