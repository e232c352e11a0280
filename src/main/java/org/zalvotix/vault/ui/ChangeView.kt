/*
 * Three stages of a change, ordered before, while and after running.
 */
package org.zalvotix.vault.ui

enum class ChangeView { PRE, RUNNING, DONE }
