package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** The company behind this host, whichever way we learned it. */
fun Controller.hostingOf(s: Server): HostingView {
    // atHome is always false here, so the result is LINKED, LOOKUP or null, never HOME.
    val by = Hosting.choose(
        linked = Hosting.linkedOf(s),
        lookup = dnsWanted.ipOf(s)?.let { netOwners.known(it) },
        atHome = false
    )
    val company = by?.company
    val linked = Hosting.linkedOf(s) != null
    // The server's own provider panel first, then the company's.
    val panel = Commands.providerPanel(s) ?: company?.id?.let { CompanyLinks.panel(it) }
    val consoleOffered = hasConsole(s) || company?.id?.let { CompanyLinks.hasConsole(it) } == true
    return HostingView(company, by?.how, linked, panel, consoleOffered)
}

/** Opens the server's console if there is one, otherwise links its hosting company. */
fun Controller.consoleOrLink(s: Server) {
    if (hasConsole(s)) {
        console(s)
        return
    }
    // When the OVH key is kept in LibreVault, say so instead of linking.
    if (hostingOf(s).company?.id == "ovh" && ovh.keyElsewhere) {
        say("The OVHcloud key is kept in LibreVault. It opens once this device can read it.")
        return
    }
    linkHosting(s)
}

/** Links the company that hosts the server, if one is known. */
fun Controller.linkHosting(s: Server) {
    val id = hostingOf(s).company?.id ?: return
    // OVH goes through its own linking of this server; other companies open by id.
    if (id == "ovh") {
        ovh.linkThis(s)
    } else {
        providers.open(id)
    }
}
