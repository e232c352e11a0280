/*
 * Holds helpers the question steps share: a keep-as-is choice, found statuses whose only choice is
 * that one, and checks on the context's server. Each check returns false when there is no server.
 */
@file:JvmName("ServerChecksKt")

package org.zalvotix.admin.install

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LibreVaultNeeded

/** The choice that leaves things as they are. */
internal val KEEP_IT = StepChoice("keep", "Keep it as it is", "Nothing changes.", true)

internal fun noKeeper(c: Controller): StepStatus.Found =
    StepStatus.Found(LibreVaultNeeded.waitLine(c), listOf(KEEP_IT))

internal fun waitKeeper(c: Controller): StepStatus.Found =
    StepStatus.Found(LibreVaultNeeded.waitLine(c), listOf(KEEP_IT))

/** Shared helpers for the question steps. */
internal fun admin(x: StepCtx): Boolean =
    x.server?.let { s -> s.paired?.isMember != true } ?: false
/**
 * Reachable means a non-blank host or any SSH alias.
 */
internal fun reachable(x: StepCtx): Boolean =
    x.server?.let { it.host.isNotBlank() || it.sshAlias != null } ?: false
