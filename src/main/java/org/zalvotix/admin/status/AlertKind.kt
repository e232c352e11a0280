package org.zalvotix.admin.status

/**
 * The kinds of alert the app can raise. [key] is what Settings.notifyOff stores to mute a kind;
 * [label] and [hint] are the words the notification settings show for it.
 */
enum class AlertKind(val key: String, val label: String, val hint: String) {
    OFFLINE("offline", "Server offline", "A server stopped answering."),
    BACK_ONLINE("back_online", "Back online", "A server that was offline answers again."),
    WAITING_UNLOCK("waiting_unlock", "Waiting to be unlocked", "A server restarted and waits for its disk password."),
    DISK_FULL("disk_full", "Disk nearly full", "A server's disk is running out of room."),
    RESTART_NEEDED("restart_needed", "Restart needed", "Updates on a server wait for a restart."),
    UNHEALTHY("unhealthy", "Something is wrong", "A server reports a problem with itself."),
    KEY_LOCKED("key_locked", "Key locked", "A server's key can't be used until it is unlocked."),
    BUSY("busy", "Very busy", "A server has been working flat out for a while."),
    SERVICE_DOWN("service_down", "App down", "An app on a server stopped working."),
    CERT_SOON("cert_soon", "Certificate ending", "A web address's certificate runs out soon."),
    BACKUP_LATE("backup_late", "Backup late", "A backup did not run when it should have."),
    SECURITY_NEW("security_new", "Security news", "Something new turned up in a server's security checks."),
    WEEKLY("weekly", "Weekly summary", "Once a week, how your servers did."),
    RENEWAL("renewal", "Renewal coming", "A rented server or domain renews soon."),
    TASK("task", "Task finished", "A long job the app ran for you ended."),
}
