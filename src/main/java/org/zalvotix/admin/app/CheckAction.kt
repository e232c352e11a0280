package org.zalvotix.admin.app

/** A labelled action a check row can offer. */
class CheckAction(val label: String, val run: () -> Unit)
