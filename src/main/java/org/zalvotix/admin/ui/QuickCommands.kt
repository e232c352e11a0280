package org.zalvotix.admin.ui

/**
 * Entries that share a group sit next to each other in each list. Kind defaults to READ, so only
 * entries that pass a kind are marked CHANGE, SECRET or DANGER, and each of those also carries a
 * warn.
 */
object QuickCommands {
    // Commands for a ZalvoTix login.
    private val lp = listOf(
        QuickCmd(LpIcons.activity, "Server status", "Overall system status",
            "zalvotix system status", group = "Server"),
        QuickCmd(LpIcons.drive, "Disk space", "How full the main disk is",
            "df -h /", group = "Server"),

        QuickCmd(LpIcons.grid, "Installed apps", "Every app installed on this server",
            "zalvotix app list installed", group = "Apps"),

        QuickCmd(LpIcons.update, "Check for updates",
            "Looks for a newer ZalvoTix; installs nothing",
            "zalvotix update check", group = "Updates and backups"),
        QuickCmd(LpIcons.download, "Back up now", "Backs up all the apps and the system",
            "zalvotix backup all", QcKind.CHANGE, group = "Updates and backups",
            warn = "This backs up every app now and can take a while."),
        QuickCmd(LpIcons.refresh, "Clean-up status", "What the daily clean-up did and will do",
            "zalvotix cleanup status", group = "Updates and backups"),
        QuickCmd(LpIcons.update, "Docker update check",
            "Is a Docker update waiting? Changes nothing",
            "zalvotix system maintenance engine-update --check",
            group = "Updates and backups"),

        QuickCmd(LpIcons.key, "WebUI login", "Shows the WebUI's sign-in details on screen",
            "zalvotix webui login show", QcKind.SECRET, group = "Access",
            warn = "This prints the WebUI's sign-in details, a secret, on screen. Make sure nobody is looking."),
    )

    // Plain system commands for a root login.
    private val root = listOf(
        QuickCmd(LpIcons.update, "System updates waiting", "Operating system packages that can be updated",
            "apt list --upgradable", group = "Updates"),
        QuickCmd(LpIcons.power, "Restart needed?", "Does an update need a restart?",
            "[ -f /var/run/reboot-required ] && cat /var/run/reboot-required* || echo \"No restart needed\"",
            group = "Updates"),

        QuickCmd(LpIcons.warn, "Errors since boot", "The last 50 errors in the system log",
            "journalctl -p err -b --no-pager | tail -50", group = "Problems"),
        QuickCmd(LpIcons.alert, "Failed services", "Services that stopped with an error",
            "systemctl --failed", group = "Problems"),

        QuickCmd(LpIcons.activity, "Busiest processes", "What is using the most CPU right now",
            "top -b -n1 | head -20", group = "Server"),
        QuickCmd(LpIcons.folder, "Biggest folders", "Where the disk space went",
            "du -xh --max-depth=1 / 2>/dev/null | sort -h | tail -15", group = "Server"),

        QuickCmd(LpIcons.shield, "Firewall rules", "What the firewall allows",
            "ufw status verbose", group = "Access"),
        QuickCmd(LpIcons.terminal, "Check SSH settings", "Tests the SSH server's settings",
            "sshd -t && echo OK", group = "Access"),

        QuickCmd(LpIcons.power, "Restart server", "Restarts the whole server",
            "systemctl reboot", QcKind.DANGER, group = "Power",
            warn = "The server goes offline and restarts. If its disk is encrypted it will wait for its disk password and you must unlock it."),
    )

    /**
     * Only the exact, case-sensitive login "root" gets the system list. Every other login,
     * including "Root" or an empty string, gets the ZalvoTix list. Both lists are built once
     * and the same list is returned on every call.
     */
    fun forLogin(login: String): List<QuickCmd> =
        if (login == "root") root else lp
}
