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
        Page("offsite", "Remote backups", tip = "backups", hasLoop = true, step = "Done"),
        Page("anywhere", "Reach it", tip = "connect", hasLoop = true, step = "Done"),
    )

    /**
     * LAST_STEPS must stay declared above every trail. Object properties initialise in text order,
     * so spreading it before it is set would fail. It is an array so that the spread operator can
     * splice it into listOf.
     */
    val buy = PathDef(PathId.BUY, listOf(
        Page("wantdomain", "Address", step = "Address"),
        Page("provider", "Hosting company", step = "Server"),
        Page("company", "Login", tip = "company", hasLoop = true, step = "Server"),
        Page("plan", "Plan", step = "Server"),
        Page("confirm", "Order", tip = "buy", step = "Server"),
        Page("safety", "Safety", step = "Safety"),
        Page("install", "Install", tip = "install", hasLoop = true, step = "Install"),
        *LAST_STEPS,
        Page("done", "Done", step = "Done"),
    ))

    /**
     * Same as buy except for the middle pages. An account server is picked and "How" is chosen
     * instead of Plan and Order.
     */
    val rent = PathDef(PathId.RENT, listOf(
        Page("wantdomain", "Address", step = "Address"),
        Page("provider", "Hosting company", step = "Server"),
        Page("company", "Login", tip = "company", hasLoop = true, step = "Server"),
        Page("pick", "Server", tip = "pick", step = "Server"),
        Page("rentchoice", "How", step = "Server"),
        Page("safety", "Safety", step = "Safety"),
        Page("install", "Install", tip = "install", hasLoop = true, step = "Install"),
        *LAST_STEPS,
        Page("done", "Done", step = "Done"),
    ))

    /**
     * Starts at the Server stage. No page here belongs to Address, Safety or Install.
     */
    val haveLp = PathDef(PathId.HAVE_LP, listOf(
        Page("pair-link", "Pairing link", tip = "pair", step = "Server"),
        Page("pairing", "Pairing", tip = "pair", step = "Server"),
        *LAST_STEPS,
        Page("done", "Done", step = "Done"),
    ))

    /**
     * Ends on the pairing page. Unlike backups, no page here belongs to the Done stage.
     */
    val backup = PathDef(PathId.BACKUP, listOf(
        Page("provider", "Hosting company", step = "Server"),
        Page("company", "Login", tip = "company", hasLoop = true, step = "Server"),
        Page("plan", "Plan", step = "Server"),
        Page("confirm", "Order", tip = "buy", step = "Server"),
        Page("key", "SSH key", tip = "key", hasLoop = true, step = "Safety"),
        Page("encrypt", "Encryption", tip = "encrypt", hasLoop = true, step = "Safety"),
        Page("bsinstall", "LibreBackup", tip = "bsinstall", step = "Install"),
        Page("bssetup", "Set up", step = "Install"),
        Page("bspair", "Pairing", step = "Install"),
    ))

    /**
     * Only Install-stage pages. Nothing is bought, keyed or encrypted first.
     */
    val backupOwn = PathDef(PathId.BACKUP_OWN, listOf(
        Page("bsinstall", "LibreBackup", tip = "bsinstall", step = "Install"),
        Page("bssetup", "Set up", step = "Install"),
        Page("bspair", "Pairing", step = "Install"),
    ))

    /** "I only want a server." Four steps and nothing else. */
    val plain = PathDef(PathId.PLAIN, listOf(
        Page("reach", "Address", tip = "reach", step = "Server"),
        Page("look", "Look", tip = "look", step = "Server"),
        Page("offer", "Steps", step = "Safety"),
        Page("done", "Done", step = "Done"),
    ))

    val mail = PathDef(PathId.MAIL, listOf(
        Page("provider", "Hosting company", step = "Server"),
        Page("company", "Login", tip = "company", hasLoop = true, step = "Server"),
        Page("plan", "Plan", step = "Server"),
        Page("confirm", "Order", tip = "buy", step = "Server"),
        Page("safety", "Safety", step = "Safety"),
        Page("install", "Install", tip = "install", hasLoop = true, step = "Install"),
        Page("mailinstall", "LibrePost", step = "Install"),
        Page("mailready", "Ready", step = "Done"),
    ))

    /**
     * Unlike plain, the reach page here has hasLoop set.
     */
    val mailUse = PathDef(PathId.MAIL_USE, listOf(
        Page("reach", "Address", tip = "reach", hasLoop = true, step = "Server"),
        Page("install", "Install", tip = "install", hasLoop = true, step = "Install"),
        Page("mailinstall", "LibrePost", step = "Install"),
        Page("mailready", "Ready", step = "Done"),
    ))

    /**
     * Shares its first eight pages with backup, but ends on a Ready page in the Done stage instead
     * of pairing.
     */
    val backups = PathDef(PathId.BACKUPS, listOf(
        Page("provider", "Hosting company", step = "Server"),
        Page("company", "Login", tip = "company", hasLoop = true, step = "Server"),
        Page("plan", "Plan", step = "Server"),
        Page("confirm", "Order", tip = "buy", step = "Server"),
        Page("key", "SSH key", tip = "key", hasLoop = true, step = "Safety"),
        Page("encrypt", "Encryption", tip = "encrypt", hasLoop = true, step = "Safety"),
        Page("bsinstall", "LibreBackup", tip = "bsinstall", step = "Install"),
        Page("bssetup", "Set up", step = "Install"),
        Page("bsready", "Ready", step = "Done"),
    ))

    val backupsUse = PathDef(PathId.BACKUPS_USE, listOf(
        Page("reach", "Address", tip = "reach", hasLoop = true, step = "Server"),
        Page("bsinstall", "LibreBackup", tip = "bsinstall", step = "Install"),
        Page("bssetup", "Set up", step = "Install"),
        Page("bsready", "Ready", step = "Done"),
    ))

    /** Join by an invitation. Its pages name no stage. */
    val join = PathDef(PathId.JOIN, listOf(
        Page("join", "Invitation", tip = "pair"),
        Page("joined", "Result"),
    ), trails = false)

    /**
     * Must stay below every trail it lists, for the same init-order reason as LAST_STEPS. A trail
     * left out of this list is never found by of().
     */
    val all: List<PathDef> = listOf(buy, rent, haveLp, plain, join, backup, backupOwn,
        mail, mailUse, backups, backupsUse)

    /**
     * Returns null for an id missing from all. If two entries share an id, the one earlier in all
     * wins.
     */
    fun of(id: PathId): PathDef? = all.firstOrNull { it.id == id }
}
