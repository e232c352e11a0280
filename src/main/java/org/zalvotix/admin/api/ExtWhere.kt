package org.zalvotix.admin.api

/**
 * Where in the UI a plugin [ExtCard] sits: on the home page, or on the
 * server overview of its server.
 */
enum class ExtWhere { HOME, SERVER_OVERVIEW }
