/*
 * Builds the first-run card from a snapshot of facts. `of` adds rows in order: connect, first
 * check, sign-in when one is needed, then LibreVault unless it is `NONE`. Each row's mark depends
 * on the steps before it and on whether the grace time has run out. Whether connect, check and
 * sign-in are all done decides the phase, and the phase picks the title and line. `done`, `total`
 * and `summary` count over those rows and leave out the LibreVault row.
 */
package org.zalvotix.admin.app

/** What the first-run card shows, worked out from [FirstRunFacts]. */
data class FirstRunPlan(
    val phase: FirstPhase,
    val title: String,
    val line: String,
    val rows: List<FirstRow>,
) {
    /** Done steps, not counting the LibreVault row. */
    val done: Int get() = rows.count { it.step != FirstStep.VAULT && it.mark == FirstMark.DONE }
    /**
     * Two or three, depending on whether a sign-in row was added.
     */
    val total: Int get() = rows.count { it.step != FirstStep.VAULT }
    /**
     * Gives "n of m done" unless every non-vault step is done and a vault row is still open. In
     * that case the text names the vault row's action. For example, three done steps and a
     * `FIRST_KEYRING_ACTION` row give "3 steps done · Keyring to set up".
     */
    val summary: String get() {
        val steps = rows.count { it.step != FirstStep.VAULT }
        val done = done
        val allDone = rows.count { it.mark == FirstMark.DONE }
        // Every step is done but the LibreVault row is still open.
        var off = done == steps && allDone < rows.size
        return when {
            // Counts the vault row too, so connect and check done with vault open reads "3 of 3
            // done" only if the vault row is done.
            !off -> "$allDone of ${rows.size} done"
            rows.any { it.action == KEYRING_ACTION } -> "$done steps done · Keyring to bring"
            rows.any { it.action == FIRST_KEYRING_ACTION } -> "$done steps done · Keyring to set up"
            else -> "$done steps done · LibreVault optional"
        }
    }

    /** Stuck, and the connect step never got done. */
    val connectStuck: Boolean
        get() = phase == FirstPhase.STUCK && rows.firstOrNull { it.step == FirstStep.CONNECT }?.mark != FirstMark.DONE

    companion object {
        /** The action name on the row that brings an existing Keyring here. */
        const val KEYRING_ACTION = "Get my Keyring"

        /** The action name on the row that sets up a first Keyring. */
        const val FIRST_KEYRING_ACTION = "Set up my Keyring"

        /** How long the first run may take before unfinished steps count as failed. */
        const val GRACE_MS = 4 * 60_000L

        /**
         * Computes all marks from the facts in one pass, so calling it again with a later `now` is
         * how a row moves from working or waiting to failed.
         */
        fun of(f: FirstRunFacts): FirstRunPlan {
            val rows = mutableListOf<FirstRow>()
            val device = f.device
            val server = f.server
            // The limit comes from `f.graceMs`; with startedAt 0, now 240000 and graceMs 240000
            // the run counts as late.
            val late = f.now - f.startedAt >= f.graceMs
            // Without a private network to wait for, an answer from the server counts as connected.
            val networkUp = if (f.expectNetwork) f.networkUp else f.answered

            // A connection that is up wins even when late; a reported problem stays WORKING until
            // the grace time ends, then FAILED.
            rows += when {
                networkUp -> FirstRow(
                    FirstStep.CONNECT,
                    "Connected to $server",
                    if (f.expectNetwork) "This $device's private connection is up" else "It answers",
                    FirstMark.DONE,
                )
                f.networkProblem != null -> FirstRow(
                    FirstStep.CONNECT,
                    "Connecting to $server",
                    f.networkProblem,
                    if (late) FirstMark.FAILED else FirstMark.WORKING,
                )
                late -> FirstRow(
                    FirstStep.CONNECT,
                    "Connecting to $server",
                    if (f.expectNetwork) "This $device's private connection to $server isn't up yet"
                    else "$server hasn't answered yet",
                    FirstMark.FAILED,
                )
                else -> FirstRow(
                    FirstStep.CONNECT,
                    "Connecting to $server",
                    if (f.expectNetwork) "This $device's private connection is coming up" else "Waiting for it to answer",
                    FirstMark.WORKING,
                )
            }

            // Needs both an answer and a finished first look, even when `networkUp` was taken from
            // `answered`.
            val firstCheckOk = networkUp && f.answered && f.firstLookDone
            rows += when {
                firstCheckOk -> FirstRow(FirstStep.STATUS, "First check", "Done", FirstMark.DONE)
                !networkUp -> FirstRow(FirstStep.STATUS, "First check", "Waits for the connection",
                    if (late) FirstMark.FAILED else FirstMark.WAITING)
                late -> FirstRow(FirstStep.STATUS, "First check", "$server hasn't answered it yet", FirstMark.FAILED)
                else -> FirstRow(FirstStep.STATUS, "First check", "Reading how $server is doing", FirstMark.WORKING)
            }

            val signInDone: Boolean
            if (f.signInNeeded) {
                // Only blocks when sign-in waits on LibreVault, the vault isn't open and nobody is
                // signed in yet.
                val vaultBlocks = f.signInWaitsOnVault && f.vault != VaultHere.OPEN && !f.signedIn
                val signInWhy = f.signInWhy
                rows += when {
                    f.signedIn -> FirstRow(FirstStep.SIGN_IN, "Signed in", "With this $device's own key", FirstMark.DONE)
                    !firstCheckOk -> FirstRow(FirstStep.SIGN_IN, "Signing in", "Waits for the first check",
                        if (late) FirstMark.FAILED else FirstMark.WAITING)
                    // Tested before `late`, so a sign-in held up by LibreVault shows ACTION rather
                    // than FAILED.
                    vaultBlocks -> FirstRow(FirstStep.SIGN_IN, "Signing in", "This $device's key comes through LibreVault", FirstMark.ACTION)
                    late -> FirstRow(FirstStep.SIGN_IN, "Signing in", signInWhy ?: "It didn't work yet", FirstMark.FAILED)
                    else -> FirstRow(FirstStep.SIGN_IN, "Signing in", "With this $device's own key", FirstMark.WORKING)
                }
                // A sign-in that waits on LibreVault doesn't hold the plan back once the first check is done.
            signInDone = !(!f.signedIn && (!firstCheckOk || !vaultBlocks))
            }
            else signInDone = true

            // `signInDone` holds when no sign-in is needed, when signed in, or when the first
            // check passed and only LibreVault blocks the sign-in.
            val ready = networkUp && firstCheckOk && signInDone

            // The vault row never takes a FAILED mark. Its actions are only set once `ready`, so
            // `summary` finds them only then.
            if (f.vault != VaultHere.NONE) rows += when (f.vault) {
                VaultHere.OPEN -> FirstRow(FirstStep.VAULT, "LibreVault", "Open on this $device", FirstMark.DONE)
                VaultHere.ASKING -> FirstRow(FirstStep.VAULT, "LibreVault", "Looking for it on this $device",
                    if (ready) FirstMark.WORKING else FirstMark.WAITING)
                // `firstKeyring` chooses between setting up a new Keyring and bringing an existing
                // one. `keyringOn` only changes the wording.
                VaultHere.NOT_SET_UP -> if (f.firstKeyring) FirstRow(
                    FirstStep.VAULT,
                    "Set up your Keyring",
                    "In LibreVault. It also makes your own vault on $server",
                    if (ready) FirstMark.ACTION else FirstMark.WAITING,
                    action = if (ready) FIRST_KEYRING_ACTION else null,
                ) else FirstRow(
                    FirstStep.VAULT,
                    "Bring your Keyring here",
                    if (f.keyringOn) "Kept locked on $server. Your Keyring password opens all your vaults"
                    else "From your other device, in LibreVault. Your Keyring password opens all your vaults",
                    if (ready) FirstMark.ACTION else FirstMark.WAITING,
                    action = if (ready) KEYRING_ACTION else null,
                )
                VaultHere.NOT_INSTALLED -> FirstRow(
                    FirstStep.VAULT,
                    "LibreVault isn't on this $device",
                    "It keeps disk and company passwords. You can add it later",
                    if (ready) FirstMark.ACTION else FirstMark.WAITING,
                    action = if (ready) "Install LibreVault" else null,
                )
                VaultHere.LOCKED -> FirstRow(
                    FirstStep.VAULT,
                    "LibreVault is locked",
                    "Unlock it when a password is needed",
                    if (ready) FirstMark.ACTION else FirstMark.WAITING,
                    action = if (ready) "Unlock LibreVault" else null,
                )
                // The guard above skips `NONE`; this branch only keeps the `when` exhaustive.
                VaultHere.NONE -> error("left out above")
            }

            // Ready is checked first, so a run that finishes after the grace time still counts as
            // READY.
            val phase = when {
                ready -> FirstPhase.READY
                late -> FirstPhase.STUCK
                else -> FirstPhase.WORKING
            }

            // Ready, with only the Keyring still to do.
            val keyringLeft = phase == FirstPhase.READY && f.vault == VaultHere.NOT_SET_UP

            // Keyring wording comes before the plain READY text, so a ready run with an unset
            // vault says one step is left.
            val (title, line) = when {
                keyringLeft && f.firstKeyring ->
                    "$server is connected" to "One step left: set up your Keyring in LibreVault."
                keyringLeft ->
                    "$server is connected" to "One step left: bring your Keyring to LibreVault."
                phase == FirstPhase.READY ->
                    "$server is ready on this $device" to "Everything is set up. Nothing else to do."
                phase == FirstPhase.STUCK -> {
                    // Rows are in step order, so the earliest failed step explains the stall; with
                    // none failed the generic text is used.
                    val failed = rows.firstOrNull { it.mark == FirstMark.FAILED }
                    "Couldn't finish getting $server ready" to (failed?.line ?: "It took too long")
                }
                else -> "Getting $server ready on this $device" to
                    "This takes a minute or two. Nothing to do meanwhile."
            }

            return FirstRunPlan(phase, title, line, rows)
        }
    }
}
