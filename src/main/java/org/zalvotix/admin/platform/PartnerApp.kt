package org.zalvotix.admin.platform

/** One second app, as the launcher knows it: its install id, android
 *  package, card copy, and where to fetch its APK plus the manifest the
 *  update check reads. */
class PartnerApp(
    val id: String,
    val pkg: String,
    val title: String,
    val line: String,
    val info: String,
    val apkUrl: String,
    val jsonUrl: String,
    /** The signing certificate the app is pinned to. */
    val cert: String,
    /** A small caption over the title. */
    val badge: String? = "Recommended",
    /** Who sees this card, as filtered by PartnerApps.forPerson. */
    val audience: Audience = Audience.EVERYONE,
    /** The asset carrying the app's icon; null for none. */
    val icon: String? = null,
    /** Where a computer gets the app; blank for none. */
    val computerUrl: String = "",
)
