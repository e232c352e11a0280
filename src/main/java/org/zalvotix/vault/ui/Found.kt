/*
 * Three outcomes a lookup can report: a vault, none, or no answer.
 */
package org.zalvotix.vault.ui

enum class Found { VAULT, NONE, NO_ANSWER }
