/*
 * Four ways to invite someone, each pairing a short title with a one-line description of the
 * access.
 */
package org.zalvotix.admin.app

enum class InviteChoice(val title: String, val line: String) {
    EVERYDAY("Everyday apps", "Files, photos, music, chat · not settings"),
    EVERYTHING("Everything", "Every app, as a member"),
    PICK("Let me pick", "Tick the apps one by one"),
    ADMIN("Help run it", "Admin · can change settings"),
}
