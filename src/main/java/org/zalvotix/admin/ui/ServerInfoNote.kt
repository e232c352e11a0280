package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

import org.zalvotix.admin.model.Server

// Explains which of your own servers can receive the move.
@Composable
fun ServerInfoNote(server: Server) = InfoButton(
    title = "One of your servers",
    body = "Only servers this device can log in to as an administrator and that already run ZalvoTix are listed. " +
        "It has to be empty of apps: the move puts everything from ${server.name} on it. " +
        "A server rented from any company, one the app has no link to included, can be added with " +
        "Add a server you rent: the app puts ZalvoTix on it and brings you back here.",
)
