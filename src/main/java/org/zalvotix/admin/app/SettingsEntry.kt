package org.zalvotix.admin.app

/** One row of the Settings search index: which page holds a setting, what the card around it is
 *  called, the setting's own name, and a line about it. */
class SettingsEntry(val page: String, val group: String, val title: String, val line: String, val ok: Boolean?)
