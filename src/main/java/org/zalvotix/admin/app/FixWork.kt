/*
 * Passes server and kind to hub.doFix, returning its possibly null string.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

suspend fun fixWork(hub: GetBackInHub, server: Server, kind: FixKind): String? = hub.doFix(server, kind)
