package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.OvhApi

// Reads who this key belongs to.
internal suspend fun connectWithCodesNic(client: OvhApi): String = client.me()
