package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

// Reads the kept key for this server; any failure folds into UNREADABLE.
private suspend fun Controller.pollStatusVaultWait(server: Server): EnrollHub.KeptKey? =
    try { enroll.keptKey(server) } catch (_: Throwable) { EnrollHub.KeptKey.UNREADABLE }
