package org.zalvotix.admin.costs

/** A due reminder for one cost line. */
class Reminder(val key: String, val label: String, val days: Int, val threshold: Int, val auto: Boolean?, val date: String? = null, val serverId: String? = null) {
    /**
     * Date and threshold are part of the id, so crossing the next threshold or a new renewal date
     * shows the reminder again.
     */
    val id get() = "$key|${date ?: ""}|$threshold"
}
