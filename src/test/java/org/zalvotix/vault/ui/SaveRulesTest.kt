/*
 * Checks how SaveRules.plan chooses where a NewLogin goes among SaveTargets. It can update a
 * matching login, report Same when the password has not changed, add to the first writable vault,
 * or plan nothing. The vault helper gives each target the same string as its id and its name.
 */
package org.zalvotix.vault.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

class SaveRulesTest {
    private val site = "androidapp://com.bank.app"
    private val saved = VaultItem("x1", Kind.LOGIN, "Bank", secret = "old", username = "Ann", uri = site)
    private fun vault(id: String, vararg items: VaultItem, writable: Boolean = true) =
        SaveTarget(id, id, writable, items.toList())

    @Test fun aNewPasswordUpdatesThePersonalLoginWithTheSameSiteAndUsername() {
        // The typed username "ann" matches the saved "Ann", so this match ignores case. Vault a
        // has no logins and is passed over. The updated item keeps "Ann" and takes only the new
        // secret.
        val plan = SaveRules.plan(listOf(vault("a"), vault("b", saved)), NewLogin(site, "ann", "new"))
            as SaveRules.Plan.Update
        assertEquals("b", plan.target)
        assertEquals(saved.copy(secret = "new"), plan.item)
    }

    @Test fun theSamePasswordWritesNothing() {
        val plan = SaveRules.plan(listOf(vault("b", saved)), NewLogin(site, "Ann", "old"))
        assertEquals("b", (plan as SaveRules.Plan.Same).target)
    }

    // Shared, device-only, read-only or other-user logins are never overwritten: a new login goes to the first writable vault.
    @Test fun withoutAMatchTheLoginIsAddedToTheFirstWritableVault() {
        // The match in ro is not used because ro is not writable. Each of a's three copies misses
        // in its own way: one has an orgId, one has the id local-1, and one has the username bob.
        // So the plan adds to a, the first writable vault, even though b is writable too.
        val plan = SaveRules.plan(
            listOf(
                vault("ro", saved, writable = false),
                vault("a", saved.copy(orgId = "org"), saved.copy(id = "local-1"), saved.copy(username = "bob")),
                vault("b"),
            ),
            NewLogin(site, "ann", "new"),
        ) as SaveRules.Plan.Add
        assertEquals("a", plan.target)
        // The added item has an empty id and carries the typed username, the secret and the uri.
        assertEquals(listOf("", "ann", "new", site), plan.item.run { listOf(id, username, secret, uri) })
    }

    @Test fun nothingIsPlannedWithoutAPasswordOrAWritableVault() {
        // An empty password gives None, even though b holds a login that matches.
        assertTrue(SaveRules.plan(listOf(vault("b", saved)), NewLogin(site, "ann", "")) is SaveRules.Plan.None)
        assertTrue(SaveRules.plan(listOf(vault("ro", writable = false)), NewLogin(site, "ann", "x")) is SaveRules.Plan.None)
    }
}
