package org.zalvotix.admin.app

import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepStatus

/**
 * One wizard step on the Safety board, with what has become of it by now.
 *
 * @param step the install step.
 * @param status what the check found for that step.
 * @param checked that the step has been looked at.
 * @param allowedAt when the user allowed this step, if they did.
 * @param counts that a step still to do counts as something to look at.
 */
class SafetyRow(
  val step: InstallStep,
  val status: StepStatus,
  val checked: Boolean,
  val allowedAt: Long?,
  private val counts: Boolean,
) {
  /** Allowing is an answer with the same standing as a clean check. */
  val allowed: Boolean get() = allowedAt != null

  /** Met on this system: checked and found in order, or allowed. */
  val passed: Boolean get() = allowed || (checked && status is StepStatus.Done)

  /** Checked, not allowed, and found wrong, found, or still to do where that counts. */
  val toLookAt: Boolean get() =
    checked && !allowed &&
      (status is StepStatus.Wrong || status is StepStatus.Found ||
        (status is StepStatus.ToDo && counts))

  /** What the check actually turned up, in whatever terms the step uses. */
  val finding: String?
    get() = when (status) {
      is StepStatus.Wrong -> status.what
      is StepStatus.Found -> status.what
      else -> null
    }
}
