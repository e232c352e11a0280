/*
 * Holds one item offered for cleanup: its id, its title, its line, its size in bytes and a why
 * text.
 */
package org.zalvotix.admin.app

class CleanItem(val id: String, val title: String, val line: String,
                val bytes: Long, val why: String)
