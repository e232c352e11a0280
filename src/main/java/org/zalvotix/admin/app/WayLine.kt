/*
 * Holds one way entry's display texts, an optional label and the action it runs.
 */
package org.zalvotix.admin.app

class WayLine(val id: String, val icon: String, val title: String, val sub: String, val label: String?, val run: () -> Unit)
