package org.zalvotix.admin.domains

import org.zalvotix.admin.brand.Brand

/**
 * The DNS engine: plans edits against the host's rrsets and
 * applies them as a delta.
 *
 *  - a change log (the last 25 changes are kept),
 *  - undo (reverse the last change, conflicts refused and named),
 *  - restore-backup as a plan, with protected rrsets carved out,
 *  - a best-effort write: if the host errors part-way, re-plan
 *    against what it left and try to put the zone back,
 *  - verification at the host and the zone's own name servers
 *    after apply.
 */
class DnsEngine(
    val host: DnsHost,
    private val store: DnsStore,
    private val lookup: DnsLookup?,
    private val now: () -> Long,
) {

    /** Plan the changes without writing anything. */
    fun preview(domain: String, edits: List<Edit>): Plan {
        val zone = host.read(domain)
        val own = store.own(domain)
        val plan = Planner.plan(
            domain = domain,
            current = zone.rrsets,
            edits = edits,
            own = own,
            supports = host::supports,
            protectedKeys = host.protectedKeys(zone),
        )
        val hostConflicts = host.conflicts(zone, plan.changes)
        // Host-specific conflicts join the planner's blockers, without repeats. The rest of the
        // plan is kept as is.
        return if (hostConflicts.isEmpty()) plan
               else Plan(
                   plan.domain,
                   plan.changes,
                   (plan.blockers + hostConflicts).distinct(),
                   plan.warnings,
                   plan.unchanged,
                   plan.basedOn,
               )
    }

    /** Plan a restore from an old backup. Still a plan: protected
     *  rrsets are carved out, nothing is applied by this call. */
    fun previewRestore(domain: String, backup: ZoneBackup): Plan {
        val zone = host.read(domain)
        val protect = host.protectedKeys(zone)
        // This plans from the current zone towards the backup, leaving protected keys as they are
        // now.
        val edits = Planner.restoreEdits(zone.rrsets, backup.rrsets, protect)
        return preview(domain, edits)
    }

    /** The latest logged change that is neither undone nor itself
     *  an undo. Null when there is nothing to undo. */
    fun lastUndoable(domain: String): ChangeLog? =
        store.log(domain).lastOrNull { !it.undone && !it.wasUndo }

    /** Plan the reversal of [entry] against today's zone. */
    fun previewUndo(domain: String, entry: ChangeLog): Plan {
        val zone = host.read(domain)
        val byKey = zone.rrsets.associateBy(RRset::key)
        val blockers = mutableListOf<String>()
        val changes = mutableListOf<Change>()
        for (logged in entry.changes) {
            // Every logged change has a before or an after, or this throws.
            val name = (logged.after ?: logged.before)!!
            val key = "${name.name}|${name.type}"
            // The lookup finds the rrset only if RRset.key has this same name|type form.
            val now = byKey[key]
            // A removal whose rrset is still absent, or an edit whose rrset still matches the
            // logged after state, is reversed to the logged before state. A removal that was an
            // addition's undo puts back nothing.
            when {
                // The change removed this rrset: undo puts it back,
                // unless it exists again by now.
                logged.after == null && now != null -> blockers += "${key
                    .substringAfter('|')} at ${key.substringBefore('|')} " +
                    "exists again since then, so it is left alone."

                // The change added or edited it: undo restores the
                // prior state, refused if the rrset moved again since.
                logged.after != null && (now == null || !Zone.same(now, logged.after)) ->
                    blockers += "The ${key.substringAfter('|')} record at " +
                        "${key.substringBefore('|')} was changed after " +
                        "${Brand.name}'s change, so undoing would overwrite something newer."

                else -> changes += Change(now, logged.before)
            }
        }
        return Plan(
            domain = domain,
            changes = changes,
            blockers = blockers + host.conflicts(zone, changes),
            warnings = emptyList(),
            unchanged = emptyList(),
            basedOn = zone.rrsets,
        )
    }

    /**
     * Apply a plan: back up the zone, write the delta to the
     * host, record what is owned and the logged change, then verify.
     */
    fun apply(
        domain: String,
        plan: Plan,
        reason: String,
        undoOf: ChangeLog? = null,
    ): Applied {
        if (!plan.canApply) throw DnsException("There is nothing safe to apply.")
        val before = host.read(domain)
        // Keys, TTLs and value lists must match exactly, value order included. Any drift since the
        // preview refuses the whole apply before anything is written.
        if (applyKey(before.rrsets) != applyKey(plan.basedOn)) {
            throw DnsException("The records changed since you previewed. Look at the preview again.")
        }
        val backup = ZoneBackup(
            domain = domain,
            host = host.id,
            at = now(),
            reason = reason,
            rrsets = before.rrsets,
            readOnly = before.readOnly,
            extras = before.extras,
        )
        // Saved before the write, so it exists even if the write
        // fails part-way through.
        store.saveBackup(backup)
        // On a failed write, failedWrite reads the zone back, tries
        // to put it back as the backup had it, and says what happened.
        try {
            host.write(domain, plan.changes)
        } catch (e: Exception) {
            throw failedWrite(domain, plan, backup, e)
        }

        // What we own, updated rrset by rrset.
        val own = store.own(domain).associateBy(RRset::key).toMutableMap()
        for (change in plan.changes) {
            val beforeOwned = own[change.key]?.values ?: emptyList()
            // Owned values survive only if the change keeps them. A removal has no after values,
            // so it drops the whole owned entry.
            val keep = beforeOwned.filter { it in (change.after?.values ?: emptyList()) }
            // Only a forward change claims new values, and only where it touches nothing foreign.
            // An undo claims nothing, so it can only shrink what is owned.
            val claim = if (change.after != null && !change.touchesForeign && undoOf == null) {
                change.after.values.filter { it !in (change.before?.values ?: emptyList()) }
            } else emptyList()
            val claimed = (keep + claim).distinct()
            // An rrset with no claimed values leaves the map, so the owned list never holds an
            // empty rrset.
            if (claimed.isEmpty()) own.remove(change.key) else {
                own[change.key] = RRset(
                    change.name, change.type, change.after?.ttl ?: 3600, claimed.sorted(),
                )
            }
        }
        // The owned list is stored sorted by key.
        store.setOwn(domain, own.values.sortedBy(RRset::key))

        val log = store.log(domain).map {
            // The undone entry is matched by its timestamp, so every entry sharing that at is
            // marked.
            if (undoOf != null && it.at == undoOf.at) it.copy(undone = true) else it
        } + ChangeLog(
            at = backup.at,
            host = host.id,
            summary = plan.changes.joinToString("; ") {
                "${verb(it.kind)} ${it.type} ${it.name}"
            }.take(300),
            changes = plan.changes.map { LoggedChange(it.before, it.after) },
            wasUndo = undoOf != null,
        )
        // Only the newest 25 entries are kept, so older changes can no longer be undone.
        store.setLog(domain, log.takeLast(25))

        val verdicts = verify(domain, plan.changes)
        return Applied(backup, verdicts)
    }

    /** Each rrset's TTL and values by key, for comparing zones. */
    private fun applyKey(rrsets: List<RRset>): Map<String, Pair<Int, List<String>>> =
        rrsets.associate { it.key to (it.ttl to it.values) }

    /**
     * After the host errored: say what actually happened, try to put
     * the zone back to [backup], and only report it as restored if
     * the zone checks out clean. The caller throws the result.
     */
    private fun failedWrite(
        domain: String, plan: Plan, backup: ZoneBackup, cause: Exception,
    ): DnsException {
        // An explicit throw from the host keeps its wording,
        // everything else gets a plain line.
        val base = (cause as? DnsException)?.message?.takeIf { it.isNotBlank() }
            ?: "${host.name} did not take the change."
        val total = plan.changes.size

        // If the zone cannot be read back, point at the backup.
        val after = try {
            host.read(domain)
        } catch (e: Exception) {
            // If the zone cannot be read, no repair is tried.
            return DnsException(
                "$base I could not read the records back to see what changed. " +
                    "Restore the backup taken just before (Restore backup) if anything looks wrong."
            )
        }
        // A removal counts as done when the rrset is absent, anything else when it now matches its
        // after state. For example, 2 of 3 changes landing reads "2 of 3".
        val done = plan.changes.count { change ->
            val now = after.rrsets.firstOrNull { it.key == change.key }
            if (change.after == null) now == null
            else now != null && Zone.same(now, change.after)
        }
        // This runs after the read-back and before any repair. A zone identical to the backup
        // means no write landed, so there is nothing to put back.
        if (applyKey(after.rrsets) == applyKey(backup.rrsets)) {
            // Nothing was applied: there is nothing to put back.
            return DnsException("$base Nothing was changed.")
        }

        // Putting back goes through the same planner and carve-out
        // as every other change.
        val restored = try {
            val back = preview(
                domain, Planner.restoreEdits(after.rrsets, backup.rrsets, host.protectedKeys(after)),
            )
            // A blocked repair plan writes nothing, but the check below still decides the message.
            if (back.canApply) host.write(domain, back.changes)
            // It counts as restored only if a fresh read equals the backup in keys, TTLs and
            // values. An error anywhere in the repair counts as not restored.
            applyKey(host.read(domain).rrsets) == applyKey(backup.rrsets)
        } catch (e: Exception) {
            false
        }
        return DnsException(
            if (restored) "$base $done of $total records had changed; they were put back as they were (checked)."
            else "$base $done of $total records changed and could not be put back automatically. " +
                "Use Restore backup: the zone was saved just before.",
        )
    }

    /**
     * Reverse the last undoable change: plan against today's
     * zone, refuse named, apply like any other change.
     */
    fun undo(domain: String): Applied {
        // Undone entries and undo entries are skipped, so a second undo reverses the change
        // before, not the undo.
        val entry = lastUndoable(domain) ?: throw DnsException("There is nothing to undo.")
        val plan = previewUndo(domain, entry)
        if (!plan.canApply) {
            // The message names what blocks the undo.
            throw DnsException(plan.blockers.firstOrNull() ?: "Nothing to undo.")
        }
        return apply(
            domain, plan,
            reason = "Undo: ${entry.summary}".take(200), undoOf = entry,
        )
    }

    private fun verb(k: ChangeKind) = when (k) {
        ChangeKind.ADD -> "added"
        ChangeKind.CHANGE -> "changed"
        ChangeKind.REMOVE -> "removed"
    }

    /** Checks each change at the host and, when they can be asked,
     *  at the zone's name servers. */
    fun verify(domain: String, changes: List<Change>): List<Verification> {
        // One read of the host, not one per change; if it fails,
        // the host's view is left unknown.
        val panel = try {
            host.read(domain).rrsets.associateBy { it.key }
        } catch (e: Exception) {
            null
        }
        // The name servers are looked up once for all changes.
        val nameservers = lookup?.nameservers(domain) ?: emptyList()
        return changes.map { change ->
            val atPanel = panel?.let {
                val now = it[change.key]
                when {
                    change.after == null -> now == null
                    now == null -> false
                    else -> Zone.same(now, change.after)
                }
            }
            // The host's view and the name servers' answer are
            // reported separately.
            when {
                // A host that does not show the change fails it outright, and the name servers are
                // not asked.
                atPanel == false -> Verification(
                    change.key, ok = false,
                    note = "${host.name} does not show it after the change.",
                    atHost = false,
                )
                // Ok stays null when no name server could be asked: unknown, not failed.
                lookup == null || nameservers.isEmpty() -> Verification(
                    change.key, ok = null,
                    note = if (atPanel == true) "${host.name} has it. The name servers could not be asked."
                             else "Could not check.",
                    atHost = atPanel,
                )
                else -> {
                    val answer = lookup.authoritative(
                        domain, Zone.fqdn(change.name, domain), change.type, nameservers,
                    )
                    when {
                        answer == null -> Verification(
                            change.key, ok = null,
                            note = if (atPanel == true) "${host.name} has it. The name servers could not be asked."
                                     else "Could not check.",
                            atHost = atPanel,
                        )

                        change.after == null -> Verification(
                            change.key,
                            ok = answer.of(change.type).isEmpty(),
                            note = if (answer.of(change.type).isEmpty()) "Gone from the name servers."
                                     else "The name servers still show it. It can take a minute.",
                            atHost = atPanel,
                        )

                        else -> {
                            // Answers are normalised per type before comparing. The planned values
                            // are taken as they stand.
                            val live = answer.of(change.type)
                                .map { Zone.norm(change.type, it.data) }.toSet()
                            // Every planned value must be in the answer. Extra live values do not
                            // fail it, so after [a, b] against live {a, b, c} passes.
                            val ok = change.after.values.all { it in live }
                            Verification(
                                change.key, ok,
                                note = if (ok) "The name servers answer with it."
                                         else "The name servers do not show it yet. It can take a minute; check again.",
                                atHost = atPanel,
                            )
                        }
                    }
                }
            }
        }
    }
}
