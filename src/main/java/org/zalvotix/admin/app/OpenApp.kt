package org.zalvotix.admin.app

/**
 * @param serverId the server the app runs on
 * @param app the app to open
 */
class OpenApp(val serverId: String, val app: String)
