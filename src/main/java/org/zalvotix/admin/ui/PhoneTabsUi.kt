package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.TabKind
import org.zalvotix.admin.app.TermTab

/**
 * The label a tab shows in the phone tab strip: a web tab its title, a task tab
 * its title and a shell tab "Terminal", the latter two followed by
 * " · <server name>" when the tab's server is known.
 */
internal fun tabTitle(c: Controller, t: TermTab): String {
	if (t.kind == TabKind.WEB) return t.title
	val name = c.servers.firstOrNull { it.id == t.serverId }?.name
	// A server id with no match gives an empty suffix, so the label is plain "Terminal", not
	// "Terminal · ".
	val ctl = name?.let { " \u00b7 $it" }.orEmpty()
	return if (t.task) t.title + ctl else "Terminal" + ctl
}
