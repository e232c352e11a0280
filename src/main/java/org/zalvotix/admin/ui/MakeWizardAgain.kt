/*
 * Awaits the wizard's make call and passes its result straight back.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.InviteWizard

suspend fun makeWizardAgain(wizard: InviteWizard) = wizard.make()
