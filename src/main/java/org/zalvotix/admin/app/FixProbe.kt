/*
 * Probes the given server through hub.c.pair and returns the resulting Reach.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

suspend fun fixProbe(hub: GetBackInHub, server: Server): Reach = hub.c.pair.probe(server)
