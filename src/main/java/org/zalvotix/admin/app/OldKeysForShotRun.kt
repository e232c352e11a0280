package org.zalvotix.admin.app

/** The change staged for the shot: confirming it touches nothing and reports no error. */
internal val oldKeysForShotRun: suspend (List<String>) -> String? = { null }
