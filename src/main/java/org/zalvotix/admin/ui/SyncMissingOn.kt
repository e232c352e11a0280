package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * Enrols and scans every server in the list; an empty list does nothing.
 */
private suspend fun syncMissingOn(c: Controller, missingOn: List<Server>) {
    for (s in missingOn) { c.enroll.enrolOne(s); c.bank.scan(s) }
    if (missingOn.isNotEmpty()) c.secretsRev++
}
