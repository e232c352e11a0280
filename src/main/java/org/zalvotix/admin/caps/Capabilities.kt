package org.zalvotix.admin.caps

import org.zalvotix.admin.health.LpCli

/**
 * What one server can do, learned the first time it's opened, because not
 * every box is a ZalvoTix server. A bare VPS has SSH and nothing else; a
 * ZalvoTix VPS has `lp` and a firewall the app can drive.
 *
 * It is what THIS login can see and touch, including whether it can act with
 * root at all. A login without sudo is never a gate: the app still starts and
 * explains plainly what it cannot do.
 */
data class Capabilities(
    val login: String = "",

    /** ROOT · PASSWORDLESS · NEEDS_PASSWORD · MISSING · UNKNOWN. */
    val sudo: SudoState = SudoState.UNKNOWN,

    /** ZalvoTix is installed on this host. */
    val lp: Boolean = false,
    val lpVersion: String? = null,

    val crowdsec: Boolean = false,
    val crowdsecRunning: Boolean = false,
    val ufw: Boolean = false,
    val ufwActive: Boolean = false,
    val firewalld: Boolean = false,
    val firewalldRunning: Boolean = false,
    val nft: Boolean = false,
    val iptables: Boolean = false,
    val ipset: Boolean = false,
    /** WireGuard is installed. `wgConfs` are the tunnels defined on this box. */
    val wg: Boolean = false,
    val wgQuick: Boolean = false,
    val wgConfs: List<String> = emptyList(),
    val systemd: Boolean = false,
    val pkg: String? = null,
    val os: String = "",
    val ss: Boolean = false,
    val journalctl: Boolean = false,
    val openssl: Boolean = false,
    val netfilterPersistent: Boolean = false,
    /** LibreBackup answers at this address. */
    val backupServer: Boolean = false,
    val backupVersion: String? = null,
) {
    /**
     * ZalvoTix is installed and new enough to carry `server block` (see
     * [BLOCKS_NEED]); an unknown version is given the benefit of the doubt.
     */
    val lpBlocks: Boolean get() = lp && (lpVersion == null || LpCli.atLeast(lpVersion, BLOCKS_NEED))

    /** No ZalvoTix on this host. */
    val basic: Boolean get() = !lp

    /** The block methods available here, in the order they are tried. */
    fun blockMethods(): List<BlockMethod> = buildList {
        // The order of these checks is the order of the list, so ZALVOTIX, when present, always
        // comes first and the rest are fallbacks.
        if (lpBlocks) add(BlockMethod.ZALVOTIX)
        if (crowdsec && crowdsecRunning) add(BlockMethod.CROWDSEC)
        if (ufw && ufwActive) add(BlockMethod.UFW)
        if (firewalld && firewalldRunning) add(BlockMethod.FIREWALLD)
        // iptables is added whenever it is installed, so a host that also has nft gets NFTABLES
        // only when iptables and every other method are absent.
        if (iptables) add(BlockMethod.IPTABLES)
        // nftables is the generic floor, only when nothing better is there.
        if (nft && isEmpty()) add(BlockMethod.NFTABLES)
    }

    /** The one name shown for what kind of server this is. */
    val label: String get() = when {
        // This check comes first, so a host that is both a LibreBackup server and a ZalvoTix
        // host is labelled LibreBackup.
        backupServer -> "LibreBackup"
        lp -> "ZalvoTix"
        else -> "Basic server"
    }

    /**
     * UNKNOWN counts as unable to act, the same as NEEDS_PASSWORD and MISSING.
     */
    val canAct: Boolean get() = sudo == SudoState.ROOT || sudo == SudoState.PASSWORDLESS

    /**
     * Why the app can't act here, in one short line, or null when there is no
     * specific sudo cause to name.
     */
    val sudoNote: String? get() =
        if (!lp) when (sudo) {
            // This is reached only on hosts without ZalvoTix. On a ZalvoTix host sudoNote is
            // always null, so cantActNote falls back to its generic paragraph. A blank login reads
            // as "This login".
            SudoState.NEEDS_PASSWORD ->
                "${login.ifBlank { "This login" }} isn't root and has no passwordless sudo, so the app can read what any user can, but not block addresses or restart services. Give this login passwordless sudo, or sign in as root."
            SudoState.MISSING ->
                "${login.ifBlank { "This login" }} isn't root and has no passwordless sudo, so the app can read what any user can, but not block addresses or restart services. Give this login passwordless sudo, or sign in as root."
            else -> null
        } else null

    /** The message an action that can't run on this login gives. */
    fun cantActNote(server: String): String =
        /* A specific sudo cause beats the generic paragraph. */
        sudoNote ?: (
            "$server only lets the everyday login run a short list of ZalvoTix's own commands as an " +
            "administrator, so the app can't do this with it. Save the server's root login in your vault " +
            "(Setup, Root key) and try again."
        )

    companion object {
        /** The first ZalvoTix version that carries `server block`. */
        const val BLOCKS_NEED = "0.10.60"
    }
}
