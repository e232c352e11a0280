package org.zalvotix.admin.oneapp

// One shared folder as the device reports it: kind, name, size, file count, whether it is on,
// and its sync direction.
class SharedFolder(val kind: String, val name: String, val bytes: Long?, val files: Long?, val on: Boolean, val direction: String?)
