/*
 * Makes the same setupWords call as doFixSetupWords, passing null through unchanged.
 */
package org.zalvotix.admin.app

suspend fun doFixSetupWordsRetry(hub: NetworksHub): String? = hub.setupWords()
