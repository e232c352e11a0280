/*
 * Carries one server's id, name, dot and status words for the glance list.
 */
package org.zalvotix.admin.health

class GlanceItem(val id: String, val name: String, val dot: Dot, val word: String)
