/*
 * Holds one display row: icon, text, and a problem flag.
 */
package org.zalvotix.admin.health

class RevokeLine(val icon: String, val text: String, val bad: Boolean = false)
