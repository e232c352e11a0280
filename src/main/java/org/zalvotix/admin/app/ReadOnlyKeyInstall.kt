package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

// Put the read-only key on the server; returns an error message or null.
fun readOnlyKeyInstall(controller: Controller, s: Server): String? = controller.installReadOnly(s)
