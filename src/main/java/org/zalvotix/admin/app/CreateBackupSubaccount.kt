package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.storagebox.StorageBoxNames
import org.zalvotix.admin.storagebox.StorageCompany
import org.zalvotix.admin.storagebox.SubAccount

/**
 * Creates the server's backup subaccount: home `/<folder>`, the given
 * password, a comment derived from the server's name and the marker pair —
 * `zalvotix` carries the server's kind, `lp-server` the given label.
 */
internal fun createBackupSubaccount(
    company: StorageCompany,
    boxId: Long,
    folder: String,
    password: String,
    server: Server,
    hub: StorageBoxHub,
    label: String,
): SubAccount = company.createSubaccount(
    boxId = boxId,
    home = "/" + folder,
    password = password,
    name = StorageBoxNames.nameFor(server.name),
    labels = mapOf("zalvotix" to hub.kindOf(server), "lp-server" to label),
    external = true,
)
