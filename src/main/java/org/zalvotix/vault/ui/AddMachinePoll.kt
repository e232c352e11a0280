package org.zalvotix.vault.ui

import kotlinx.coroutines.delay

/** Asks about the machine every two seconds while the step is waiting, unless the model is inline. */
internal suspend fun pollAddMachine(add: MachineAdd, model: VaultModel, desk: MachineDesk, view: ServerView) {
  // The step is checked before each round, so leaving WAITING stops the loop within two seconds.
  while (add.step == AddStep.WAITING) {
    // An inline model skips the question but keeps looping.
    if (!model.inline) desk.poll(view)
    delay(2_000)
  }
}
