/*
 * Holds a composable lambda that shows an InfoButton titled Checked first, explaining the checks
 * run before backups are removed.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

/**
 * As a lambda value it can be passed straight into a composable slot.
 */
internal val checkedFirstInfo: @Composable (() -> Unit) = {
                InfoButton(
                    "Checked first",
                    "The newest backup must be under 36 hours old and opened and read, the same backup must be on the LibreBackup, and one file from each app is put back in a test folder. If any check fails nothing is removed and the button stays grey. The newest backup is never removed, whatever you pick."
                )
            }
