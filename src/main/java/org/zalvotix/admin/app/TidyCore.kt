/*
 * TidyCli.core fills this from an ok answer; newestTime is null unless positive, and a blank keep
 * becomes "custom".
 */
package org.zalvotix.admin.app

class TidyCore(
    val pass: Boolean,
    val why: String?,
    val newestTime: Long?,
    val newestApps: Int,
    val newestRead: Boolean,
    val restorePass: Boolean?,
    val restoreApps: Int,
    val restoreFailed: List<String>,
    val copies: Int,
    val bytes: Long,
    val keep: String,
    val keepText: String,
    val backupServers: List<Pair<String, String>>,
)
