package org.zalvotix.admin.platform

import org.zalvotix.admin.brand.Brand

/** Posts notifications to the user. */
interface Notifier {
    /**
     * Each platform must supply this; unlike needs and help it has no default.
     */
    val available: Boolean

    /**
     * The one call a platform must implement. notifyAllow and notifyTask fall back to it, and that
     * fallback drops key and ongoing.
     */
    fun notify(
        title: String,
        body: String,
        actionLabel: String? = null,
        onAction: (() -> Unit)? = null,
    )

    /** A short notice with no action. Routed to the plain notifier unless a
     *  platform overrides it. */
    fun notifyAllow(title: String, body: String) = notify(title, body)

    /** A background-task notice, identified by [key] and marked [ongoing]
     *  while the work runs. Routed to the plain notifier unless a platform
     *  overrides it. */
    fun notifyTask(
        key: String,
        title: String,
        body: String,
        ongoing: Boolean = false,
        actionLabel: String? = null,
        onAction: (() -> Unit)? = null,
    ) = notify(title, body, actionLabel, onAction)

    /** What notifications need to work. */
    val needs: String get() = "Needs notify-send"

    /** The settings section help text. */
    val help: String
        get() =
            "${Brand.name} tells you once when something changes, never again " +
                "for the same thing, and never more than a few at a time. They " +
                "appear while the app is open. On Linux they use your desktop's " +
                "own notifications; if none show, install libnotify-bin (notify-send)."
}
