package org.zalvotix.vault.core

/** A person, by e-mail and name. */
data class Who(val email: String, val name: String)
