package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.KeyClass
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.model.Server

private fun keyRegisterCardValue35(state: MutableState<String>): String {
    return state.value
}

// Display name of a key: this device, a legacy desktop key, an enrolled device, or its comment/fingerprint.
private fun keyRegisterCardNameOf(fp: String, controller: Controller, rec: KeyRecord): String =
    when {
        // The device's own fingerprint is tested first, so it gets this label even when its
        // comment carries the legacy marker.
        rec.fp == fp -> "This ${here(controller)}"
        // Matched case-insensitively, ahead of enrolled names. With no enrolled match and a blank
        // comment, the first 24 characters of the fingerprint are shown.
        rec.comment.contains("libreadmin-key", ignoreCase = true) -> "Old desktop app key"
        else -> controller.settings.enrolled
            .firstOrNull { it.sshFp == rec.fp }?.name
            ?: rec.comment.ifBlank { rec.fp.take(24) }
    }

// Servers referenced by the key's "server:<id>" places, without duplicates.
private fun keyRegisterCardServersOf(controller: Controller, rec: KeyRecord): List<Server> =
    rec.places.filter { it.startsWith("server:") }
        .map { it.split(':')[1] }.distinct()
        .mapNotNull { id -> controller.servers.firstOrNull { it.id == id } }

private fun keyRegisterCardConfirm(
    controller: Controller,
    revoking: MutableState<String?>,
    usedOn: List<Server>,
    fp: String,
) {
    keyRegisterCardLambda42(revoking, null)
    // Revocation runs in the controller's scope, so it continues after this function returns.
    controller.scope.launch {
        controller.revokeKey(fp, usedOn)
    }
}

private fun keyRegisterCardKeyClass73(state: MutableState<KeyClass>): KeyClass = state.value

private fun keyRegisterCardValue38(state: MutableState<String>): String = state.value

private fun keyRegisterCardValue41(state: MutableState<String>): String = state.value

private fun keyRegisterCardValue76(state: MutableState<String>): String = state.value
