package org.zalvotix.admin.demo

import org.zalvotix.admin.platform.Notifier

/**
 * Demo [Notifier]: notifications fall on the floor.
 */
object DemoNotifier : Notifier {
    /**
     * Claims availability although notify drops everything, including onAction.
     */
    override val available: Boolean = true
    override fun notify(title: String, body: String, actionLabel: String?, onAction: (() -> Unit)?) {}
}
