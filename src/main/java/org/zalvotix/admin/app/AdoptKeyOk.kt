package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Actually confirm the new key works ALONE. */
internal suspend fun AdoptHub.adoptKeyOk(server: Server): Boolean = c.keys.worksAlone(server)
