package org.zalvotix.admin.model

/** Set by the Controller: the address this device reaches a server at now (its private route when
 *  there is one), or null when that can't be told. */
@Volatile var sshRouteResolver: (Server) -> String? = { null }

/** Set by the Controller: hears which address each SSH call is about to use. */
@Volatile var sshCallLog: (Server, String) -> Unit = { _, _ -> }

/** The address SSH dials for this server: its route when one is known, else its host. */
val Server.sshHost: String get() = route.ifBlank { host }

/** The address for one SSH call: the live route, else [sshHost]. The choice is logged. */
fun sshHostForCall(s: Server): String {
    val h = sshRouteResolver(s)?.takeIf { it.isNotBlank() } ?: s.sshHost
    runCatching { sshCallLog(s, h) }
    return h
}
