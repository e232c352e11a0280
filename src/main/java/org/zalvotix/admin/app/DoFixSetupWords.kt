/*
 * Fetches setup words from the hub, returning null whenever setupWords does.
 */
package org.zalvotix.admin.app

suspend fun doFixSetupWords(hub: NetworksHub): String? = hub.setupWords()
