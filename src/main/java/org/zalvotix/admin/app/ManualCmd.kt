package org.zalvotix.admin.app

// A manual step for a server: the command to run and an intro to show with it.
class ManualCmd(val onNew: Boolean, val command: String, val intro: String = "")
