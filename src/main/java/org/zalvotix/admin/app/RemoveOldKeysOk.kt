package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** After removing: confirm the key still works ALONE. */
internal suspend fun AdoptHub.removeOldKeysOk(server: Server): Boolean = c.keys.worksAlone(server)
