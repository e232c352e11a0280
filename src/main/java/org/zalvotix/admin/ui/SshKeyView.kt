/*
 * Immutable holder for a boolean offer flag and a list of row title strings.
 */
package org.zalvotix.admin.ui

class SshKeyView(val offer: Boolean, val rowTitles: List<String>)
