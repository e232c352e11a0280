/*
 * Holds a login to save, named from its site unless given.
 */
package org.zalvotix.vault.ui

class NewLogin(val site: String, val username: String, val password: String,
               val name: String = SaveRules.nameFor(site))
