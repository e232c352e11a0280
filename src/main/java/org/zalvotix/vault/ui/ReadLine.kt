/*
 * Holds one line of text together with its Long `at` value.
 */
package org.zalvotix.vault.ui

internal class ReadLine(val text: String, val at: Long)
