package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult

/**
 * Only step here passing readOnly = true, alongside --dry-run, so it can run before any changing
 * step.
 */
private suspend fun runHardeningDryRun(hub: AdoptHub, server: Server): Pair<RunResult, String> =
    hub.runScript(server, listOf("--step", "ssh-hardening", "--dry-run", "--json"), readOnly = true)

private suspend fun runHardenKeyOnly(hub: AdoptHub, server: Server, list: List<String>): String =
    hardenKeyOnly(hub, server)

private suspend fun runHostRename(hub: AdoptHub, server: Server, have: String, target: String): String =
    renameHost(hub, server, have, target)

private suspend fun runUnlockKeyRemove(hub: AdoptHub, server: Server, fp: String): Pair<RunResult, String> =
    hub.runScript(server, listOf("--step", "unlock-key-remove", "--fp", fp, "--json"))

/**
 * The public key goes to runScript as its own argument, not inside the flag list.
 */
private suspend fun runDropbear(hub: AdoptHub, server: Server, pub: String): Pair<RunResult, String> =
    hub.runScript(server, listOf("--step", "dropbear", "--json"), pub)

private suspend fun runOldKeyRemoval(hub: AdoptHub, server: Server, list: List<String>): String =
    hub.removeOldKeys(server, list)
