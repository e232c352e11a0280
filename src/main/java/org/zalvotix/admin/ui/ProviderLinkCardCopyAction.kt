/*
 * Acts as the click action that copies a provider link card's text. It sets the clipboard, marks
 * the card's index as copied in a shared snapshot map, and shows a message through the controller.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

import org.zalvotix.admin.app.Controller

internal class ProviderLinkCardCopyAction(
  private val manager: ClipboardManager,
  private val text: String,
  private val map: SnapshotStateMap<String, Boolean>,
  private val index: Int,
  private val controller: Controller,
) : () -> Any? {
  override operator fun invoke() {
    linkCardCopy(manager, text, map, index, controller)
  }
}

/** Copies [text], ticks entry [index] of [map], and says so. */
private fun linkCardCopy(manager: ClipboardManager, text: String, map: SnapshotStateMap<String, Boolean>, index: Int, controller: Controller) {
  manager.setText(AnnotatedString(text))
  // Keys are the index as a string, so index 2 is stored under "2", and readers of the map must
  // use that form.
  map[index.toString()] = true
  controller.say("Copied.")
}
