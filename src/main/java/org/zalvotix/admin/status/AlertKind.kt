package org.zalvotix.admin.status

/** The kinds of notification the app raises. [key] is what the notification settings store to mute one. */
enum class AlertKind(val label: String, val hint: String) {
    OFFLINE("Server offline", "A server stopped answering."),
    BACK_ONLINE("Back online", "A server that was offline, or waiting to be unlocked, answers again."),
    WAITING_UNLOCK("Waiting to be unlocked", "A server restarted and asks for its disk password."),
    DISK_FULL("Disk nearly full", "A disk on a server is ${ServerStatus.DISK_ALERT_PCT}% full or more."),
    RESTART_NEEDED("Restart needed", "Updates on a server wait for a restart."),
    UNHEALTHY("Unhealthy containers", "A container on a server reports itself unhealthy."),
    KEY_LOCKED("Key locked", "This device's key can't be used until LibreVault is unlocked."),
    BUSY("Busy for a while", "A server's processor stayed busy through several checks."),
    SERVICE_DOWN("Service down", "An app or service on a server stopped."),
    CERT_SOON("Certificate ending", "A web certificate runs out soon."),
    BACKUP_LATE("Backup late", "A backup did not run when it should have."),
    SECURITY_NEW("New security alert", "A server's security engine saw something new."),
    WEEKLY("Weekly summary", "How your servers did over the week."),
    RENEWAL("Renewal due", "A server, domain or other cost renews soon."),
    TASK("Task finished", "A long job on a server finished or failed.");

    val key: String get() = name.lowercase()
}
