package org.zalvotix.vault.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.vault.ui.AutofillRules.Field
import org.zalvotix.vault.ui.AutofillRules.Step

class AutofillRulesTest {
    private val user = Field(1, hints = listOf("username"))
    private val pass = Field(2, htmlType = "password", words = "Password")

    @Test fun usernameAndPasswordMakeALoginStep() {
        val s = AutofillRules.step(listOf(user, pass), "Sign in") as Step.Pass
        assertEquals(2, s.pass)
        assertEquals(1, s.user)
    }

    // Two password boxes are a signup or a password change: nothing is filled.
    @Test fun aSecondPasswordFieldFillsNothing() {
        val confirm = Field(3, htmlType = "password", words = "Confirm password")
        assertSame(Step.None, AutofillRules.step(listOf(user, pass, confirm)))
    }

    @Test fun aOneTimeCodeFieldIsACodeStepNotAUsername() {
        val code = Field(5, autocomplete = "one-time-code", words = "Enter code")
        assertEquals(listOf(5), (AutofillRules.step(listOf(code)) as Step.Code).fields)
    }

    @Test fun aLoneUsernameIsTheFirstLegOfASplitLogin() {
        assertEquals(1, (AutofillRules.step(listOf(user), "Log in") as Step.User).user)
    }

    private val logins = listOf("androidapp://com.Bank.App/", "androidapp://com.bank.app.evil", "https://bank.example")

    @Test fun anAppIsOfferedOnlyLoginsSavedForItsOwnPackage() {
        val hit = AutofillRules.matching(logins, { listOf(it) }, "com.bank.app", null, null)
        assertEquals(listOf("androidapp://com.Bank.App/"), hit)
        assertTrue(AutofillRules.matching(logins, { listOf(it) }, " ", null, null).isEmpty())
    }

    @Test fun aPlainHttpPageIsOfferedNothing() {
        assertTrue(AutofillRules.matching(logins, { listOf(it) }, "com.bank.app", "bank.example", "http").isEmpty())
    }
}
