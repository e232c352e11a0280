package org.zalvotix.admin.app

/**
 * The ways a server's backups can be sent off-site, including ones that are not available yet.
 */
enum class OffsiteKind { USE_MINE, MAKE_NEW, OWN_SERVER, LP_CONNECT, NOT_NOW }
