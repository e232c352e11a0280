/*
 * Suspends on the given wizard's make call and returns its result.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.InviteWizard

suspend fun makeWizard(wizard: InviteWizard) = wizard.make()
