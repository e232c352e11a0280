package org.zalvotix.admin.oneapp

// The shared-folders report: its state, an optional title, and the folders.
class SharedInfo(val state: String, val title: String?, val folders: List<SharedFolder>)
