/*
 * Three possible answers: deny, once, or for ten minutes.
 */
package org.zalvotix.vault.ui

enum class CliAnswer { DENY, ONCE, TEN_MINUTES }
