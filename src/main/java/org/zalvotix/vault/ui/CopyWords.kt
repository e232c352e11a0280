/*
 * Holds the title and optional line that CopyText.words returns to describe one backup copy.
 */
package org.zalvotix.vault.ui

class CopyWords(val title: String, val line: String?)
