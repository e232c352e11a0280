package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerMoveHub
import org.zalvotix.admin.model.ServerMove

private fun rowFlagOf(state: MutableState<Boolean>): Boolean = state.value
private fun setRowFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun onDeleteOldClicked(
    hub: ServerMoveHub,
    move: ServerMove,
    controller: Controller,
    deletingOld: MutableState<Boolean>,
) {
    // Cleared before the hub call, so the flag stays false even if deleteOld throws.
    setRowFlag(deletingOld, false)
    hub.deleteOld(move.id)
    controller.goBack()
}

private fun onDeleteNewClicked(
    hub: ServerMoveHub,
    move: ServerMove,
    deletingNew: MutableState<Boolean>,
) {
    setRowFlag(deletingNew, false)
    hub.deleteNew(move.id)
}

/**
 * True only for exactly zero; any other count, negative included, gives false.
 */
fun addRentShown(rentedListed: Int): Boolean = rentedListed == 0
