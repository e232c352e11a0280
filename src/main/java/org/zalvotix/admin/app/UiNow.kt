package org.zalvotix.admin.app

/** Run [f] and hand back its result. */
internal suspend fun <T> uiNow(f: () -> T): T = f()
