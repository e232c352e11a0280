/*
 * One save option: a vault kind, an optional server, a title and a line.
 */
package org.zalvotix.vault.ui

import org.zalvotix.vault.core.LvaultKind

internal class SaveChoice(val kind: LvaultKind, val server: ServerView?, val title: String, val line: String)
