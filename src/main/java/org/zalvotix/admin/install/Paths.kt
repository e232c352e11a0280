/*
 * Lays out every install trail as a PathDef holding an ordered list of Page entries. Each Page
 * carries an id, a shown title, an optional step name, a skipWhenDone flag and a group, which is
 * one of STEPS; the step names include the ids of the steps below, such as pick and reach.
 * LAST_STEPS is spread with the * operator into buy, rent and haveLp, so those three trails hold
 * the same two Page objects just before their own done page. `all` gathers the eleven trails, and
 * `of` finds one by its PathId.
 */
package org.zalvotix.admin.install

/**
 * The trails, written out. Each path lists its pages in order, and each page names the stage
 * it belongs to.
 *
 * The closing pages (Remote backups, Reach it) are shared by the buy, rent and have-ZalvoTix
 * trails, so they are written once here and spread into each of them.
 */
object Paths {
    /** The five stages a page can belong to. */
    val STEPS = listOf("Address", "Server", "Safety", "Install", "Done")

    /** The closing pages shared by several trails. */
    val LAST_STEPS = arrayOf(
        Page("offsite", "Remote backups", step = "backups", skipWhenDone = true, group = "Done"),
        Page("anywhere", "Reach it", step = "connect", skipWhenDone = true, group = "Done"),
    )

    /**
     * Ordering a new server: the Address page comes first, then hosting company, login, plan and
     * the order page. The order page names the step buy.
     */
    val buy = PathDef(PathId.BUY, listOf(
        Page("wantdomain", "Address", group = "Address"),
        Page("provider", "Hosting company", group = "Server"),
        Page("company", "Login", step = "company", skipWhenDone = true, group = "Server"),
        Page("plan", "Plan", group = "Server"),
        Page("confirm", "Order", step = "buy", group = "Server"),
        Page("safety", "Safety", group = "Safety"),
        Page("install", "Install", step = "install", skipWhenDone = true, group = "Install"),
        *LAST_STEPS,
        Page("done", "Done", group = "Done"),
    ))

    /**
     * Starts like buy, but after login the pick page chooses a server already in the account
     * instead of plan and order. PickStep applies only on this trail.
     */
    val rent = PathDef(PathId.RENT, listOf(
        Page("wantdomain", "Address", group = "Address"),
        Page("provider", "Hosting company", group = "Server"),
        Page("company", "Login", step = "company", skipWhenDone = true, group = "Server"),
        Page("pick", "Server", step = "pick", group = "Server"),
        Page("rentchoice", "How", group = "Server"),
        Page("safety", "Safety", group = "Safety"),
        Page("install", "Install", step = "install", skipWhenDone = true, group = "Install"),
        *LAST_STEPS,
        Page("done", "Done", group = "Done"),
    ))

    /**
     * Both pages name the step pair. There are no Address, Safety or Install pages, so the trail
     * goes straight from pairing to the shared closing pages.
     */
    val haveLp = PathDef(PathId.HAVE_LP, listOf(
        Page("pair-link", "Pairing link", step = "pair", group = "Server"),
        Page("pairing", "Pairing", step = "pair", group = "Server"),
        *LAST_STEPS,
        Page("done", "Done", group = "Done"),
    ))

    /**
     * Orders a server, then the SSH key and encryption pages of the Safety stage, then the three
     * LibreBackup pages. It ends on bspair in Install rather than on a page in the Done group.
     */
    val backup = PathDef(PathId.BACKUP, listOf(
        Page("provider", "Hosting company", group = "Server"),
        Page("company", "Login", step = "company", skipWhenDone = true, group = "Server"),
        Page("plan", "Plan", group = "Server"),
        Page("confirm", "Order", step = "buy", group = "Server"),
        Page("key", "SSH key", step = "key", skipWhenDone = true, group = "Safety"),
        Page("encrypt", "Encryption", step = "encrypt", skipWhenDone = true, group = "Safety"),
        Page("bsinstall", "LibreBackup", step = "bsinstall", group = "Install"),
        Page("bssetup", "Set up", group = "Install"),
        Page("bspair", "Pairing", group = "Install"),
    ))

    /**
     * Only the last three pages of backup, all in Install, with no ordering or Safety pages.
     */
    val backupOwn = PathDef(PathId.BACKUP_OWN, listOf(
        Page("bsinstall", "LibreBackup", step = "bsinstall", group = "Install"),
        Page("bssetup", "Set up", group = "Install"),
        Page("bspair", "Pairing", group = "Install"),
    ))

    /** "I only want a server." Four steps and nothing else. */
    val plain = PathDef(PathId.PLAIN, listOf(
        Page("reach", "Address", step = "reach", group = "Server"),
        Page("look", "Look", step = "look", group = "Server"),
        Page("offer", "Steps", group = "Safety"),
        Page("done", "Done", group = "Done"),
    ))

    /**
     * Has the same ordering start and the same safety and install pages as buy, minus the Address
     * page, then adds mailinstall and closes on mailready in Done.
     */
    val mail = PathDef(PathId.MAIL, listOf(
        Page("provider", "Hosting company", group = "Server"),
        Page("company", "Login", step = "company", skipWhenDone = true, group = "Server"),
        Page("plan", "Plan", group = "Server"),
        Page("confirm", "Order", step = "buy", group = "Server"),
        Page("safety", "Safety", group = "Safety"),
        Page("install", "Install", step = "install", skipWhenDone = true, group = "Install"),
        Page("mailinstall", "LibrePost", group = "Install"),
        Page("mailready", "Ready", group = "Done"),
    ))

    /**
     * Unlike plain, its reach page sets skipWhenDone, and there is no Safety page before install.
     */
    val mailUse = PathDef(PathId.MAIL_USE, listOf(
        Page("reach", "Address", step = "reach", skipWhenDone = true, group = "Server"),
        Page("install", "Install", step = "install", skipWhenDone = true, group = "Install"),
        Page("mailinstall", "LibrePost", group = "Install"),
        Page("mailready", "Ready", group = "Done"),
    ))

    /**
     * Matches backup page for page except the last, which is bsready in the Done group instead of
     * bspair in Install.
     */
    val backups = PathDef(PathId.BACKUPS, listOf(
        Page("provider", "Hosting company", group = "Server"),
        Page("company", "Login", step = "company", skipWhenDone = true, group = "Server"),
        Page("plan", "Plan", group = "Server"),
        Page("confirm", "Order", step = "buy", group = "Server"),
        Page("key", "SSH key", step = "key", skipWhenDone = true, group = "Safety"),
        Page("encrypt", "Encryption", step = "encrypt", skipWhenDone = true, group = "Safety"),
        Page("bsinstall", "LibreBackup", step = "bsinstall", group = "Install"),
        Page("bssetup", "Set up", group = "Install"),
        Page("bsready", "Ready", group = "Done"),
    ))

    /**
     * The LibreBackup pages of backups after a reach page that sets skipWhenDone, with no ordering
     * or Safety pages.
     */
    val backupsUse = PathDef(PathId.BACKUPS_USE, listOf(
        Page("reach", "Address", step = "reach", skipWhenDone = true, group = "Server"),
        Page("bsinstall", "LibreBackup", step = "bsinstall", group = "Install"),
        Page("bssetup", "Set up", group = "Install"),
        Page("bsready", "Ready", group = "Done"),
    ))

    /** Join by an invitation. Its pages name no stage. */
    val join = PathDef(PathId.JOIN, listOf(
        Page("join", "Invitation", step = "pair"),
        Page("joined", "Result"),
    ), showProgress = false)

    /**
     * Each PathId appears once here. A PathDef left out of this list cannot be found by `of`.
     */
    val all: List<PathDef> = listOf(buy, rent, haveLp, plain, join, backup, backupOwn,
        mail, mailUse, backups, backupsUse)

    /**
     * A linear search over `all` that returns null for an id with no entry there, so callers have
     * to handle a missing trail.
     */
    fun of(id: PathId): PathDef? = all.firstOrNull { it.id == id }
}
