package org.zalvotix.admin.app

import org.zalvotix.admin.ui.AppNames

/** One job the server is running or has run. */
class ServerTask(
    val serverId: String, val id: String, val command: String, val status: String, val type: String,
    /** The app this job is for, when it was given one, so the row can name it properly. */
    val app: String, val startedAt: String, val finishedAt: String, val step: String,
    val error: String, val pct: Int? = null,
) {
    /**
     * Queued jobs count as running, so they get the in-progress wording too.
     */
    val running: Boolean get() = status == "running" || status == "queued"
    val failed: Boolean get() = status == "failed" || status == "error"

    /** A plain-words title, since the raw command is a zalvotix call nobody reads. */
    val title: String get() {
        // A DNS switch-over: name the domains moving rather than the engine command.
        if (command.startsWith("dnsmove:")) {
            val doms = command.removePrefix("dnsmove:")
            val verb = when {
                failed -> "DNS move didn't finish"
                running -> "Moving DNS"
                else -> "DNS moved"
            }
            return "$verb · $doms"
        }
        // Only a leading "zalvotix " is dropped, so "zalvotix app install foo --x" becomes
        // "app install foo --x".
        val c = command.removePrefix("zalvotix ").trim()
        // A blank app becomes null, so the title falls back to the word taken from the command.
        val name = app.ifBlank { null }?.let { AppNames.of(it) }
        return when {
            c.startsWith("update apply") -> "Update ZalvoTix"
            // With no app name, the word after the verb is used: that example gives "Install foo".
            c.startsWith("app install") -> "Install ${name ?: c.removePrefix("app install ").substringBefore(' ')}"
            c.startsWith("app update") -> "Update ${name ?: c.removePrefix("app update ").substringBefore(' ')}"
            c.startsWith("app uninstall") -> "Uninstall ${name ?: c.removePrefix("app uninstall ").substringBefore(' ')}"
            c.startsWith("backup") -> "Back up" + (if (name != null) " $name" else "")
            c.startsWith("cleanup") -> "Tidy up"
            else -> c.replaceFirstChar { it.uppercase() }.take(48)
        }
    }
}
