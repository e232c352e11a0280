package org.zalvotix.admin.app

/** What this server is, for showing. */
enum class Role(val title: String) {
    /**
     * title is the text shown, not the enum name.
     */
    ZALVOTIX("ZalvoTix"),
    BACKUP("LibreBackup"),
    OTHER("Other"),
    MEMBER("Member of"),
}
