package org.zalvotix.admin.oneapp

class AppTile(
    val app: String,
    val title: String,
    val icon: String?,
    val address: String?,
    val signin: String,
) {

    val serverIcon: String?
        /** Ikona jen tehdy, když je to cesta k ikoně aplikace na serveru. */
        get() = icon?.takeIf { it.matches(ICON_PATH) }

    companion object {

        /**
         * Matched against the whole string: an app segment of 2–40 lowercase letters, digits or
         * underscores, then an optional 6–64 digit hex version.
         */
        private val ICON_PATH = Regex("""/lp/app/v1/apps/[a-z0-9_]{2,40}/icon(\?v=[0-9a-f]{6,64})?""")
    }
}
