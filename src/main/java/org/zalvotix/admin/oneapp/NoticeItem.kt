package org.zalvotix.admin.oneapp

/** One notice in memory. atIso is the event time as ISO text; details
 *  are (label, value) pairs. */
class NoticeItem(val id: String, val atIso: String, val event: String, val appName: String,
                 val high: Boolean, val title: String, val body: String, val path: String?,
                 val read: Boolean, val details: List<Pair<String, String>> = emptyList())
