package org.zalvotix.vault.core

import java.io.IOException

/**
 * The gateway did not answer as a working gateway; [code] is kept along with the message.
 */
class GatewayDown(val code: Int, msg: String) : IOException(msg)
