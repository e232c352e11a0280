package org.zalvotix.admin.install

/** Where to get a pairing link, and the guide page about it. */
object Guide {
    // The user guide's "connect the app" chapter.
    const val URL = "https://wiki.docs-site.example/using/connect-the-app/"

    /**
     * Shown to someone who has no pairing link yet.
     */
    const val WHERE_TITLE = "Where do I get a pairing link?"
    const val WHERE =
        "Someone sent you one: use that.\n" +
        "It's your own server: open its web page, click your name, then Connect the app."
}
