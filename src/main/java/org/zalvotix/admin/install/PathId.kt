/*
 * Lists the setup paths a user can pick, each carrying the title shown for it; PairStep treats
 * HAVE_LP and JOIN specially.
 */
package org.zalvotix.admin.install

enum class PathId(val title: String) {
    BUY("A new server"),
    RENT("A server you rent"),
    HAVE_LP("Connect a ZalvoTix server"),
    PLAIN("Connect a plain server"),
    JOIN("Join a server"),
    BACKUP("A LibreBackup"),
    BACKUP_OWN("A LibreBackup on your own machine"),
    MAIL("A mail relay"),
    MAIL_USE("A mail relay on a server you have"),
    BACKUPS("Backups"),
    BACKUPS_USE("Backups on a server you have"),
}
