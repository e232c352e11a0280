package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

// Removes the key from every server it is on, reporting each error message.
private suspend fun removeFingerprint(where: List<Server>, c: Controller, fp: String) {
    where.forEach { s -> c.bank.removeKey(s, fp)?.let { c.say(it, true) } }
}
