/*
 * A notice row is either one entry or a group, keyed by its first entry and sorted by its newest
 * entry.
 */
package org.zalvotix.admin.ui

sealed class NoticeLine {
    abstract val key: String
    abstract val sort: String
    class One(val e: NoticeEntry) : NoticeLine() {
        override val key get() = e.key
        override val sort get() = e.sort
    }
    class Many(val list: List<NoticeEntry>) : NoticeLine() {
        override val key get() = "g-" + list.first().key
        override val sort get() = list.maxOf { it.sort }
    }
}
