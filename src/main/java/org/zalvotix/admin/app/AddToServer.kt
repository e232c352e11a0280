package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * The checklist: every addable thing on a server, in order: the ZalvoTix
 * base, backups, the mail relay, then LibreConnect. Tapping an item runs it.
 */
object AddToServer {
  /**
   * A capability reading wins when one exists, even a false one. The stored flags count only when
   * there is none.
   */
  private fun lpHere(c: Controller, s: Server): Boolean =
    c.caps.of(s)?.lp ?: (s.runsZalvoTix == true || s.paired != null)

  fun items(c: Controller, s: Server): List<AddItem> {
    val lp = lpHere(c, s)
    val ssh = c.hasSsh(s)
    val termOk = c.p.device.canTerminal
    val apps = s.apps ?: emptyList()
    // Nothing read about this server yet: the first two rows are never FIT then.
    val known = s.apps != null ||
      s.runsZalvoTix != null || c.caps.of(s) != null
    val needSsh = "Needs an SSH login: add one in Edit."
    val needsLp = "Still checking what is installed."
    return buildList {
      // --- ZalvoTix itself ---
      add(
        AddItem(
          id = "zalvotix",
          title = Product.ZALVOTIX.title,
          line = "Runs your apps, people and VPN",
          state = if (lp) AddState.ADDED
          else if (ssh && known) AddState.FIT else AddState.NOT,
          reason = if (!ssh) needSsh else needsLp,
        ) {
          if (lp) c.openPanel(s) else c.installProduct(s, Product.ZALVOTIX)
        },
      )
      // --- Backups ---
      val backupSink = c.backupServers.isBackupServer(s) ||
        apps.contains(Product.BACKUP.id)
      // A backup home counts as added either by the backup registry or by its id in the app list.
      add(
        AddItem(
          id = "backupsink",
          title = Product.BACKUP.title,
          line = "Makes this server a safe home for other servers' backups",
          state = if (backupSink) AddState.ADDED
          else if (known && ssh) AddState.FIT else AddState.NOT,
          reason = if (!ssh) needSsh else needsLp,
        ) {
          // Without ZalvoTix, the backup server goes in through the installer's own path
          // instead of installProduct.
          if (backupSink) c.openSection(s, ServerSection.BACKUPS)
          else if (lp) c.installProduct(s, Product.BACKUP) else c.installer.openBackupServerOn(s)
        },
      )
      // --- The mail relay ---
      val relay = apps.contains(Product.LIBREPOST.id)
      // The relay is never FIT without ZalvoTix and an SSH login, and its reason names the
      // missing SSH login once ZalvoTix is there.
      add(
        AddItem(
          id = "librepost",
          title = Product.LIBREPOST.title,
          line = "Lets a server at home send email",
          state = if (relay) AddState.ADDED
          else if (lp && ssh) AddState.FIT else AddState.NOT,
          reason = if (lp && !ssh) needSsh else "Needs ZalvoTix first: add it above.",
        ) {
          // Without terminal support, tapping opens the app page in the panel even when nothing is
          // installed yet.
          if (relay || !termOk) c.openPanel(s, "/app/librepost") else c.installProduct(s, Product.LIBREPOST)
        },
      )
      // --- Make it reachable: the router case ---
      val connect = apps.contains("connect")
      val ex = c.connect.exposure[s.id]
      // FIT needs exposure read as PUBLIC. An unread (null) exposure gives NOT with "isn't known
      // yet".
      add(
        AddItem(
          id = "connect",
          title = "LibreConnect",
          line = "Lets servers behind a home router be reached",
          state = if (connect) AddState.ADDED
          else if (lp && ssh && ex == Exposure.PUBLIC) AddState.FIT else AddState.NOT,
          reason = if (!lp) "Needs ZalvoTix first: add it above."
          else if (!ssh) needSsh
          else if (ex == Exposure.BEHIND_ROUTER)
            "Needs a public address: this server is behind a home router."
          else "Its public address isn't known yet.",
        ) {
          // LibreConnect installs as the "connect" part of the ZalvoTix product, not as a
          // product of its own.
          if (connect || !termOk) c.openPanel(s, "/app/connect") else c.installProduct(s, Product.ZALVOTIX, "connect")
        },
      )
    }
  }
}
