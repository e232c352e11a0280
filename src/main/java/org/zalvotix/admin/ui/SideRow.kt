/*
 * Each row is either a named group or a server with an index and count.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.model.Server

sealed class SideRow {
    class Group(val name: String) : SideRow()
    class Item(val s: Server, val index: Int, val count: Int) : SideRow()
}
