package org.zalvotix.admin.app

/** Something on the Settings page that wants attention, the button's word, and the page it opens. */
class SettingsNeed(val text: String, val button: String, val page: String)
