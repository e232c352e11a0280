package org.zalvotix.admin.app

/**
 * Every field is a val, so a changed result means a new instance.
 */
class TidyBs(
    val pass: Boolean,
    val why: String?,
    val newestTime: Long?,  // when the newest backup was made
    val newestRead: Boolean,
    val copies: Int,
    val bytes: Long,
    val keep: String,
    val matched: Boolean,
)
