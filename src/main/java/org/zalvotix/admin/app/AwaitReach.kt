package org.zalvotix.admin.app

import kotlinx.coroutines.Deferred

import org.zalvotix.admin.model.Reach

// Waits for the running reach look to finish.
private suspend fun AwaitReach(look: Deferred<Reach>): Reach = look.await()
