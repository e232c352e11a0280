package org.zalvotix.admin.app

import org.zalvotix.admin.oneapp.NoticeItem

/** Loading, failure or the loaded list of notices. */
sealed class NoticeState {
    object Loading : NoticeState()

    class Failed(val message: String) : NoticeState()

    class Ready(val items: List<NoticeItem>) : NoticeState() {
        /**
         * Recounted from items on each read; zero for an empty list.
         */
        val unread: Int get() = items.count { !it.read }
    }
}
