package org.zalvotix.admin.app

/** A status line; [error] marks it as a failure. */
class Notice(val text: String, val error: Boolean = false)
