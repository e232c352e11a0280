/*
 * Draws the "How it goes" info button, whose text says how a restore onto a new server goes and
 * names the restored server twice, once as "Old" plus its name.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.model.Server

/** "How it goes" -- explains how a restore onto a new server works. */
internal class NewPageInfoContent(private val server: Server) {
    @Composable operator fun invoke() {
        InfoButton("How it goes",
            "The new server is made and encrypted, then it opens the backups and brings back the " +
                "settings, every app and its files. Your phone and computer switch by themselves and " +
                "every app is checked. ${server.name} stays in the app as Old ${server.name}, so you can " +
                "look at it or remove it when you are sure everything works. The new server keeps backing " +
                "up to the same place.")
    }
}
