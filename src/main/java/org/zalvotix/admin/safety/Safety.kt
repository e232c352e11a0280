package org.zalvotix.admin.safety

/**
 * The risk rules. Pure functions over a [World].
 *
 * The backup rules only speak about copies kept away from the server: the honest wording is
 * "nothing is kept off this server", never "your backups fail".
 */
object Safety {

    const val HOME = "Home" // a server on your own network counts as being with nobody

    /**
     * Null becomes the empty string, and case and outer spaces are ignored. For example, " Home "
     * matches HOME.
     */
    internal fun normalize(s: String?) = s?.trim()?.lowercase() ?: ""

    /**
     * Blank or null values never match, so two missing DNS entries are not counted as the same
     * company.
     */
    private fun same(a: String?, b: String?) =
        normalize(a).isNotEmpty() && normalize(a) == normalize(b)

    /** Every company the user buys from, once in each. */
    fun companies(w: World): List<String> =
        (w.servers.map { it.company } +
            w.domains.flatMap { listOfNotNull(it.registrar, it.dns) } +
            w.storage)
            .filter { it.isNotBlank() }
            .groupBy { normalize(it) }
            .map { it.value.first() }
            .sortedBy { normalize(it) }

    fun check(w: World): List<Finding> {
        val f = mutableListOf<Finding>()
        // Servers at HOME are left out of every single-provider check below.
        val rented = w.servers.filter { normalize(it.company) != normalize(HOME) }

        // The one that actually locks you out: a server and the domain that names it have the
        // same provider, and that provider controls both the machine and the DNS.
        val allAt = mutableSetOf<String>()
        for (p in rented.map { it.company }.distinctBy { normalize(it) }) {
            // Backup servers are left out, so a backup box alone cannot raise this finding.
            val sv = w.servers.filter { same(it.company, p) && !it.isBackup }
            // A domain counts only when its registrar and its DNS are both at p and it names one
            // of those running servers.
            val doms = w.domains.filter { d ->
                same(d.registrar, p) && same(d.dns, p) &&
                    d.serverIds.any { id -> sv.any { it.id == id } }
            }
            if (sv.isNotEmpty() && doms.isNotEmpty()) {
                allAt += normalize(p)
                f += Finding(
                    id = "one-company-all", level = Level.WARN,
                    title = "$p holds your server, your domain and its DNS",
                    text = "${sv.first().name} runs at $p, and ${doms.first().name} is registered and answered there too. " +
                        "If $p locks your account or has a long outage, the server can't be reached and nobody can find it by name.",
                    fix = "Keep the domain's DNS at a company that only does DNS (deSEC is free), or move the domain.",
                    page = "domains",
                )
            }
        }

        // All servers at one provider, even without a domain in the picture.
        // Skipped on a scoped view.
        if (!w.scoped && rented.size >= 2 && rented.map { normalize(it.company) }.distinct().size == 1 &&
            rented.size == w.servers.size
        ) {
            // The size check means there is no home server, and there are two or more servers, all
            // at one company.
            f += Finding(
                id = "servers-one-company", level = Level.INFO,
                title = "All ${rented.size} servers are at ${rented.first().company}",
                text = "One company's bad day takes all of them at once.",
                fix = "Put the next server, or at least the backups, at a different company.",
                page = "providers",
            )
        }

        // Backups kept only where the original is.
        // What counts as a copy off the box: a storage company you pay, or a backup server.
        val running = w.servers.filter { !it.isBackup }
        // Because home servers are excluded, a setup running only at home never gets
        // backup-same-company.
        val originals = running.map { normalize(it.company) }.filter { it != normalize(HOME) }.toSet()
        // Backup servers count as off the box wherever they are, even at the same company as the
        // original. The next check catches that case.
        val offsite = (w.storage + w.servers.filter { it.isBackup }.map { it.company }).filter { it.isNotBlank() }

        // With no running servers, which means only backups or nothing at all, no backup finding
        // is raised.
        if (running.isNotEmpty()) {
            if (offsite.isEmpty()) {
                f += Finding(
                    id = "no-offsite", level = Level.WARN, title = "No backup is kept away from the server",
                    text = "If the server's disk dies or its company has a problem, the backups go with it, or there are none.",
                    fix = "Connect a storage company (Hosting & DNS companies) or set up a LibreBackup somewhere else.",
                    page = "providers",
                )
            } else if (originals.isNotEmpty() && offsite.all { originals.contains(normalize(it)) }) {
                f += Finding(
                    id = "backup-same-company", level = Level.WARN,
                    title = "The backups are at the same company as the server",
                    text = "${offsite.first()} holds both. A problem with that company would take the server and its backups together.",
                    fix = "Keep one copy of the backups at a different company.",
                    page = "providers",
                )
            }
        }

        // Mail needs both the box and the DNS, so find out whether they are the same company.
        for (sv in w.servers.filter { it.runsMail }) {
            // Only the first domain that names this server is checked.
            val d = w.domains.firstOrNull { sv.id in it.serverIds } ?: continue
            if (same(d.dns, sv.company)) {
                // This relies on the one-company check running earlier in this method. Any
                // one-company-all finding for this server's company silences this note.
                if (normalize(sv.company) in allAt) continue
                f += Finding(
                    id = "mail-dns-same", level = Level.INFO,
                    title = "${sv.name}'s mail and its DNS are at ${sv.company}",
                    text = "Mail needs both to work. If ${sv.company} has a problem, mail stops and can't be pointed somewhere else quickly.",
                    fix = "Keep the DNS at a different company so mail can be moved.",
                    page = "domains",
                )
            }
        }

        // No second machine at all. Not said when the one server is itself a backup.
        if (!w.scoped && w.servers.size == 1) {
            // There is exactly one server here, so this asks whether that one server is a backup.
            val backed = w.servers.any { it.isBackup }
            if (!backed) {
                f += Finding(
                    "single", Level.INFO, "You have one server",
                    "If it fails there is no second machine to move to. The backups are what saves you.",
                    "Make sure a backup lives somewhere else, and test a restore now and then.", null,
                )
            }
        }

        // Default to saying things are fine, rather than saying nothing.
        if (f.none { it.level == Level.WARN }) {
            // This is added whenever no WARN was raised, so it can sit next to INFO findings.
            f += Finding(
                id = "ok", level = Level.OK, title = "Your setup is spread out",
                text = when {
                    w.servers.isEmpty() -> "Nothing to check yet. Add a server first."
                    w.scoped -> "No single company holds this server, its name and its backups at once."
                    else -> "No single company holds your server, its name and its backups at once."
                },
                fix = null, page = null,
            )
        }
        // Higher ordinals sort first. sortedBy is stable, so findings of the same level keep the
        // order the rules added them in.
        return f.sortedBy { 2 - it.level.ordinal }
    }

    /** The what-if panel, from the same [World] as everything above. */
    fun whatIf(w: World, company: String): Outcome {
        val gone = mutableListOf<String>()
        val alive = mutableListOf<String>()
        val notes = mutableListOf<String>()

        val lost = w.servers.filter { same(it.company, company) }
        // Each server lands in exactly one list, and backups are tagged.
        for (s in w.servers) (if (same(s.company, company)) gone else alive)
            .add(s.name + if (s.isBackup) " (backup)" else "")
        for (d in w.domains) {
            val dns = same(d.dns, company)
            val reg = same(d.registrar, company)
            // DNS wins over registrar. A domain with both at this company gets only the DNS note.
            when {
                dns -> { gone.add("${d.name}: its name stops working"); notes.add("${d.name} would stop answering: its DNS is at $company, so nothing could find it until the records are rebuilt somewhere else.") }
                reg -> { alive.add("${d.name} keeps working for now"); notes.add("${d.name} keeps working while it is paid up, but you couldn't renew or move it until you get back into $company.") }
                else -> alive.add("${d.name}: its name keeps working")
            }
        }
        for (p in w.storage) (if (same(p, company)) gone else alive).add("Backup storage at $p")

        // This needs a lost server and at least one surviving one.
        if (lost.isNotEmpty() && w.servers.any { !same(it.company, company) })
            notes.add("You would still have " + w.servers.filter { !same(it.company, company) }.joinToString(", ") { it.name } + " to work from.")
        // The backup question is about off-server copies.
        val stillOff = w.storage.any { !same(it, company) } || w.servers.any { it.isBackup && !same(it.company, company) }
        if (!stillOff && lost.isNotEmpty())
            notes.add("No backup would be left outside $company, so what was on its servers could not be brought back.")
        // This note appears only when no server, domain or storage matched the company.
        if (gone.isEmpty()) notes.add("Nothing you have here depends on $company.")

        return Outcome(company, gone, alive, notes)
    }
}
