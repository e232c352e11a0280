package org.zalvotix.admin.oneapp

// A setup prerequisite: its state, a human why, and optionally how to fix it (kind and path).
class SetupItem(val id: String, val title: String, val state: String, val why: String, val howKind: String?, val howPath: String?)
