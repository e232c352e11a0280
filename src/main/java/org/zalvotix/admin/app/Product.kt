package org.zalvotix.admin.app

/** The things a box can run, each with the id it is known by. */
enum class Product(val id: String, val title: String, val blurb: String) {
    ZALVOTIX("zalvotix", "ZalvoTix", "Your apps, your people and your data, on a server you own."),
    BACKUP("backupsink", "LibreBackup", "A place other servers send their encrypted backups to."),
    LIBREPOST("librepost", "LibrePost", "A mail relay for a home that can't send mail itself."),
}
