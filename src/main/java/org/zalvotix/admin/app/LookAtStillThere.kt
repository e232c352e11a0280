/*
 * Returns the Reach from stillThere for the server, given its earlier Reach.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

suspend fun Controller.lookAtStillThere(s: Server, before: Reach): Reach = stillThere(s, before)
