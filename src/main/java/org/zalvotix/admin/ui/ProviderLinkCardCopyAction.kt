package org.zalvotix.admin.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.ClipboardManager

import org.zalvotix.admin.app.Controller

internal class ProviderLinkCardCopyAction(
  private val manager: ClipboardManager,
  private val text: String,
  private val map: SnapshotStateMap<String, Boolean>,
  private val index: Int,
  private val controller: Controller,
) : () -> Any? {
  /**
   * Returns Unit, which fits the () -> Any? type; the copy is handed to linkCardCopy.
   */
  override operator fun invoke() {
    linkCardCopy(manager, text, map, index, controller)
  }
}
