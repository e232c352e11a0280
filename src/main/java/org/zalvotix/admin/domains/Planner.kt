package org.zalvotix.admin.domains

import org.zalvotix.admin.brand.Brand

/**
 * Turns intent into a reviewed [Plan]. Everything a user asks for passes through the
 * rules here first: a bad name, a stray CNAME, a second SPF. A write the host cannot
 * do is skipped with a note when optional, and blocks the batch otherwise.
 */
object Planner {

    /**
     * A batch against one domain.
     *
     * @param supports whether the provider can hold a type at all. Consulted for
     *  every write.
     * @param protectedKeys records the DNS host manages itself. Edits to them block
     *  the batch.
     * @param alsoBlock problems that stop the whole batch outright.
     */
    fun plan(
        domain: String,
        current: List<RRset>,
        edits: List<Edit>,
        own: List<RRset>,
        supports: (String) -> Boolean,
        protectedKeys: Set<String> = emptySet(),
        alsoBlock: List<String> = emptyList(),
    ): Plan {
        // Current records by key; earlier edits in the batch reach later ones through [changes].
        val work = current.associateBy { it.key }.toMutableMap()
        // Pairs of "key|value" for every value this tool created; a value not in this set counts
        // as someone else's.
        val ownKeys = own.flatMap { s -> s.values.map { "${s.key}|$it" } }.toSet()

        val blocking = alsoBlock.toMutableList()
        val skipped = mutableListOf<String>()
        val notes = mutableListOf<String>()
        val changes = linkedMapOf<String, Change>() // key -> final change, order of first touch

        for (raw in edits) {
            // Lowercase names, "@" for an empty name and uppercase types, so the key built below
            // lines up with the keys of current records.
            val edit = raw.copy(name = raw.name.lowercase().ifEmpty { "@" }, type = raw.type.uppercase())

            // A type the host cannot hold, or one it manages itself: skip if optional, else block.
            if (!supports(edit.type) || edit.type in Zone.managedTypes) {
                if (edit.optional) {
                    skipped += "Skipped the ${words(domain, edit)}: this DNS host cannot hold " +
                        "${Zone.typeWords(edit.type).lowercase()} records."
                    continue
                }
                blocking += "This DNS host cannot hold ${Zone.typeWords(edit.type).lowercase()} records."
                continue
            }
            if (!Zone.validName(edit.name)) {
                blocking += "\"${edit.name}\" is not a valid record name."
                continue
            }
            val key = "${edit.name}|${edit.type}"
            if (key in protectedKeys) {
                blocking += "The ${words(domain, edit)} is managed by the DNS host itself."
                continue
            }

            // State after earlier edits in this batch, falling back to the zone; two edits to one
            // key stack.
            val baseline = if (changes.containsKey(key)) changes[key]?.after else work[key]
            // Normalised and deduplicated. A bad value blocks but does not stop the edit, so every
            // problem in the batch is reported.
            val values = edit.values.map { Zone.norm(edit.type, it) }.distinct()
            for (v in values) Zone.checkValue(edit.type, v)?.let { blocking += "${words(domain, edit)}: $it" }

            // Structural rules.
            if (edit.type == "CNAME" && edit.name == "@" && edit.mode != EditMode.DELETE) {
                blocking += "An alias (CNAME) cannot sit on the bare domain. Use an address (A) record there."
                continue
            }
            // Read from the zone as it stood before the batch, not from earlier edits.
            val siblings = work.values.filter { it.name == edit.name && it.type != edit.type }.map { it.type }
            if (edit.mode != EditMode.DELETE && edit.mode != EditMode.DELETE_VALUES) {
                if (edit.type == "CNAME" && baseline == null &&
                    siblings.any { it !in setOf("RRSIG", "NSEC") }
                ) {
                    blocking += "${Zone.fqdn(edit.name, domain)} already has ${siblings.first()} records, " +
                        "and an alias cannot share a name with other records."
                }
                if (edit.type != "CNAME" && work["${edit.name}|CNAME"] != null && edit.name != "@") {
                    blocking += "${Zone.fqdn(edit.name, domain)} is an alias (CNAME), which cannot share " +
                        "its name with ${Zone.typeWords(edit.type).lowercase()} records."
                }
            }

            val after: RRset? = when (edit.mode) {
                EditMode.DELETE -> null
                EditMode.DELETE_VALUES -> {
                    // Removes every copy of each listed value. If anything is left, baseline was
                    // non-null, so the !! below cannot fail.
                    val left = (baseline?.values ?: emptyList()) - values.toSet()
                    if (left.isEmpty()) null else Zone.rrset(edit.name, edit.type, baseline!!.ttl, left)
                }
                EditMode.ADD -> {
                    var merged = baseline?.values ?: emptyList()

                    // "Second SPF" is not a shape rule, a TXT RRset may hold many
                    // strings. It is that two SPF policies break mail.
                    if (edit.type == "TXT") for (v in values) family(v)?.let { fam ->
                        val rival = merged.filter { family(it) == fam && it != v }
                        // The lambda runs only when rival is non-empty, which needs values from a
                        // baseline, so the !! holds.
                        val foreign = rival.filter { "${baseline!!.key}|$it" !in ownKeys }
                        if (foreign.isNotEmpty()) {
                            blocking +=
                                "There is already a different $fam record on ${Zone.fqdn(edit.name, domain)}. " +
                                "Two of them break mail checks. Edit the old one yourself if you want it replaced."
                        } else {
                            // Our own older policy is swapped out. For example, with an own
                            // "v=spf1 a -all" and an added "v=spf1 mx -all", merged becomes empty
                            // before the new value is appended.
                            merged = merged - rival.toSet()
                        }
                    }
                    // One alias per name; a different target is a conflict, not an add.
                    if (edit.type == "CNAME" && merged.isNotEmpty() && values.any { it !in merged }) {
                        blocking += "${Zone.fqdn(edit.name, domain)} already is an alias for " +
                            "${merged.first().trimEnd('.')}; an alias has exactly one target."
                        // Leaves the key as it was; the conflict is already blocking.
                        baseline
                    } else {
                        // An add keeps the existing TTL and takes the edit's TTL only when the
                        // RRset is new.
                        Zone.rrset(edit.name, edit.type, baseline?.ttl ?: edit.ttl, merged + values)
                    }
                }
                EditMode.SET -> {
                    if (values.isEmpty()) {
                        blocking += "${words(domain, edit)}: give at least one value."
                        baseline
                    } else Zone.rrset(edit.name, edit.type, edit.ttl, values)
                }
            }

            // Deleting a record that is not there is only a note, not a block.
            if (edit.mode == EditMode.DELETE && baseline == null) {
                notes += "No ${words(domain, edit)} to remove."
                continue
            }

            // Values a non-add edit would drop that were not created here; only an
            // explicit edit may drop them.
            val stranded = baseline != null && edit.mode != EditMode.ADD &&
                baseline.values.filter { it !in (after?.values ?: emptyList()) }
                    .any { "${baseline.key}|$it" !in ownKeys }
            // Explicit edits, such as a restore, may drop foreign values. The flag still travels
            // on the Change.
            if (stranded && !edit.explicit) {
                blocking += "The ${words(domain, edit)} has records ${Brand.name} did not create, " +
                    "so it leaves them alone. Edit that record yourself if you mean to change it."
            }

            // Before is the state at first touch, so one Change spans every edit to this key.
            val before = changes[key]?.before ?: work[key]
            // If the batch ends where it started, the key's change is dropped. An add that finds
            // the value already present is not an error.
            if (Zone.same(before, after) && (after == null ||
                    (before?.ttl == after.ttl) || edit.mode == EditMode.ADD)) {
                // Nothing to do; adding a value already there is not an error.
                notes += "The ${words(domain, edit)} is already as wanted."
                changes.remove(key)
                continue
            }
            if (after == null && before == null) continue

            // A linked map keeps the key's first position when it is overwritten.
            changes[key] = Change(before, after, stranded)
        }

        // The same message can be raised by several edits; it is shown once.
        return Plan(
            domain = domain,
            changes = changes.values.toList(),
            blockers = blocking.distinct(),
            unchanged = skipped,
            warnings = notes,
            basedOn = current,
        )
    }

    /** Which SPF/DMARC/MTA-STS/TLS-RPT/DKIM family a TXT value belongs to. */
    private fun family(txt: String): String? {
        val t = txt.trim().lowercase()
        // Compared lowercased after trimming; the first matching prefix wins.
        family.firstOrNull { t.startsWith(it.first) }?.let { return it.second }
        return null
    }

    private fun words(domain: String, e: Edit): String =
        "${Zone.typeWords(e.type)} record for ${Zone.fqdn(e.name, domain)}"

    // TXT value prefixes and the family each one marks.
    private val family = listOf(
        "v=spf1" to "SPF",
        "v=dmarc1" to "DMARC",
        "v=stsv1" to "MTA-STS",
        "v=tlsrptv1" to "TLS-RPT",
        "v=dkim1" to "DKIM",
    )

    /**
     * The edits that make a domain equal a backup: every saved RRset put back, and
     * records created since the backup taken out. An RRset counts as unchanged when
     * [Zone.same] holds and the TTL matches.
     */
    fun restoreEdits(
        current: List<RRset>,
        backup: List<RRset>,
        protectedKeys: Set<String>,
    ): List<Edit> {
        val cur = current.associateBy { it.key }
        val bak = backup.associateBy { it.key }
        val out = mutableListOf<Edit>()
        // Everything the zone now holds that differs from the save, put back as an
        // explicit edit, so values not created here may be replaced too.
        for ((key, want) in bak) {
            if (key in protectedKeys) continue
            if (want.type in Zone.managedTypes) continue
            val have = cur[key]
            // A TTL difference alone is enough to put the RRset back.
            if (have != null && Zone.same(have, want) && have.ttl == want.ttl) continue
            // Explicit, so values this tool did not create are replaced rather than blocking.
            out += Edit(want.name, want.type, EditMode.SET, want.ttl, want.values, explicit = true)
        }
        // Records missing from the backup are removed, except host-managed types.
        for ((key, have) in cur) {
            if (key in protectedKeys || key in bak) continue
            // Host-managed records are never deleted, even when absent from the backup.
            if (have.type in Zone.managedTypes) continue
            out += Edit(have.name, have.type, EditMode.DELETE, explicit = true)
        }
        return out
    }
}
