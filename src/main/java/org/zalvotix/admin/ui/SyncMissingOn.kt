package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * Only the first server is synced, and an empty list throws NoSuchElementException.
 */
private suspend fun syncMissingOn(c: Controller, missingOn: List<Server>) {
    c.enroll.enrolOne(missingOn.first()); c.bank.scan(missingOn.first()); c.secretsRev++
}
