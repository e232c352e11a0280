package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server

/**
 * The Hetzner side of LibreBackup on each server: giving it the app's Hetzner token,
 * choosing the box, testing it, and turning the outside copy of each source on or off.
 */
class LibreBackupHetznerHub(private val c: Controller) {

    val states = mutableStateMapOf<String, HzState>()
    val busy = mutableStateMapOf<String, String>()
    val steps = mutableStateMapOf<String, List<String>>()
    val testSteps = mutableStateMapOf<String, List<HzTestStep>>()
    val errors = mutableStateMapOf<String, String?>()
    /** What happened, plain enough to act on. */
    val notes = mutableStateMapOf<String, String?>()

    /** Servers whose test passed on this device. */
    private val passedHere = mutableStateListOf<String>()

    /**
     * Three ways to count as tested: LibreBackup says so, it passed on this device, or the company
     * store holds the mark. A failing store counts as not tested.
     */
    fun tested(s: Server): Boolean =
        states[s.id]?.tested == true || passedHere.contains(s.id) ||
            runCatching { c.companyKeys.ready && c.companyKeys.get("hztest:${s.id}") != null }
                .getOrDefault(false)

    private fun log(s: Server, text: String) {
        c.p.log("librebackup hetzner ${s.name}: $text")
    }

    private fun step(s: Server, text: String) {
        busy[s.id] = text
        steps[s.id] = (steps[s.id] ?: emptyList()) + text
        log(s, text)
    }

    /** Why this server can't do Hetzner yet, or null when it can. */
    fun blocker(s: Server): String? = when {
        !c.secretsAvailable -> LibreVaultNeeded.line(c.secrets.status)
        !c.hasSsh(s) -> "This device can't log in to ${s.name} yet."
        else -> {
            val caps = c.caps.of(s)
            // A login that can't act says why up front instead of the press failing later.
            if (caps != null && !caps.canAct)
                c.caps.of(s)?.sudoNote ?: "This login can't run librebackup without sudo."
            else null
        }
    }

    /**
     * Fixed PATH and the C locale keep the output in the English wording failure() matches on.
     * `sudo -n` fails at once instead of waiting for a password over SSH.
     */
    private val READ = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
        "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" + """
        |echo @@company; ${"$"}S librebackup company status hetzner --json 2>&1
        |echo @@locations; ${"$"}S librebackup location list --json 2>&1
        |echo @@status; ${"$"}S librebackup location status --json 2>&1
        |echo @@end
    """.trimMargin() + "\n"

    /** The last line that looks like a JSON object, else the whole output, as JSON. */
    private fun answer(out: String): JsonObject? =
        LpCli.json(out.lineSequence().filter { it.trimStart().startsWith("{") }.lastOrNull() ?: "")
            ?: LpCli.json(out)

    /**
     * This server's state over SSH. An unreachable server, a LibreBackup too old to
     * answer, or an answer that is not JSON lands in [errors] for this server only.
     */
    suspend fun refresh(s: Server) {
        // Skips while a press is running on this server, which is why the presses refresh through
        // refresh0.
        if (busy[s.id] != null || blocker(s) != null) return
        try {
            val r = c.caps.run(s, READ, 60)
            // Splits the output at the "@@name" marker lines. Each section runs lazily up to the
            // next marker or the end, so "@@company\n{…}\n@@locations\n…" gives company → "{…}\n".
            // The closing @@end only adds an empty "end" section.
            val sections = Regex("@@(\\w+)\\n([\\s\\S]*?)(?=@@\\w+\\n|\\z)").findAll(r.out).associate {
                it.groupValues[1] to it.groupValues[2]
            }
            val co = answer(sections["company"] ?: "")
            // Only an explicit "ok": false counts as a refusal; an answer without "ok" is read as
            // state.
            if (co == null || (co["ok"] as? JsonPrimitive)?.booleanOrNull == false) {
                errors[s.id] = failure(s, sections["company"] ?: "", co)
                log(s, "look failed: ${errors[s.id]}")
                return
            }
            val state = parseState(co, answer(sections["locations"] ?: ""), answer(sections["status"] ?: ""))
            // A null state keeps the last known one, so the log line below can show the old state.
            if (state != null) {
                states[s.id] = state
                errors.remove(s.id)
            }
            log(s, "look: linked=${states[s.id]?.linked} box=${states[s.id]?.box?.id} tested=${states[s.id]?.tested} sources=${states[s.id]?.sources?.size}")
        } catch (e: Exception) {
            // A cancelled caller is passed on. Any other exception, a timeout included, is logged
            // and becomes this message for this server only; the other maps keep their values.
            coroutineContext.ensureActive()
            errors[s.id] = "${s.name} didn't answer."
            log(s, "look failed: $e")
        }
    }

    /** Reads the answers of `company status hetzner --json`, `location list --json` and
     * `location status --json`. Returns null when there is no Hetzner company entry; the
     * caller then keeps its last known state. */
    internal fun parseState(co: JsonObject, locs: JsonObject?, status: JsonObject?): HzState? {
        fun box(e: JsonElement?): HzBox? {
            val box = e as? JsonObject ?: return null
            // A box without an id is dropped.
            val id = box["id"]?.jsonPrimitive?.contentOrNull ?: return null
            return HzBox(
                id,
                listOf("name", "label", "username").firstNotNullOfOrNull {
                    box[it]?.jsonPrimitive?.contentOrNull?.takeIf { n -> n.isNotBlank() }
                } ?: "Storage Box $id",
            )
        }
        // The Hetzner entry comes either as one object under "company" or as the element with id
        // "hetzner" in "companies". With neither, null is returned.
        val entry = co["company"] as? JsonObject
            ?: (co["companies"] as? JsonArray)?.firstOrNull {
                (it as? JsonObject)?.get("id")?.jsonPrimitive?.contentOrNull == "hetzner"
            } as? JsonObject
            ?: return null
        // Only the first location of kind hetzner is used.
        val loc = (locs?.get("locations") as? JsonArray)?.mapNotNull { it as? JsonObject }
            ?.firstOrNull { it["kind"]?.jsonPrimitive?.contentOrNull == "hetzner" }
        val locationId = loc?.get("id")?.jsonPrimitive?.contentOrNull
        // A source's text comes from its own "text" first, then from an outside entry marked
        // removed (any kind), then from the first Hetzner outside entry. Sources with a blank name
        // are dropped.
        val sources = (status?.get("sources") as? JsonArray)?.mapNotNull { it as? JsonObject }
            ?.map { src ->
                val outsides = (src["outside"] as? JsonArray)?.mapNotNull { it as? JsonObject }
                    ?.filter { it["kind"]?.jsonPrimitive?.contentOrNull == "hetzner" }.orEmpty()
                HzSource(
                    src["source"]?.jsonPrimitive?.contentOrNull ?: "",
                    outsides.isNotEmpty(),
                    (src["text"] as? JsonPrimitive)?.contentOrNull
                        ?: ((src["outside"] as? JsonArray)?.mapNotNull { it as? JsonObject }
                            ?.firstOrNull { (it["removed"] as? JsonPrimitive)?.booleanOrNull == true }
                            ?.get("text") as? JsonPrimitive)?.contentOrNull
                        ?: outsides.firstNotNullOfOrNull { it["text"]?.jsonPrimitive?.contentOrNull },
                    // The failure of the last copy is reported inside the outside entry (`error`).
                    outsides.firstNotNullOfOrNull { it["error"]?.jsonPrimitive?.takeIf { p -> p !is JsonNull }?.contentOrNull },
                    ((src["retired"] as? JsonObject)?.get("moved_to") as? JsonPrimitive)
                        ?.contentOrNull?.takeIf { it.isNotBlank() },
                    (src["removed"] as? JsonPrimitive)?.booleanOrNull == true ||
                        (src["outside"] as? JsonArray).orEmpty().any {
                            ((it as? JsonObject)?.get("removed") as? JsonPrimitive)?.booleanOrNull == true
                        },
                )
            }.orEmpty().filter { it.name.isNotBlank() }
        return HzState(
            entry["linked"]?.jsonPrimitive?.booleanOrNull == true,
            box(entry["box"]),
            (entry["boxes"] as? JsonArray)?.mapNotNull { box(it) }.orEmpty(),
            entry["tested"]?.jsonPrimitive?.booleanOrNull == true,
            locationId,
            sources,
        )
    }

    /** Runs one librebackup command on the server and reads its JSON answer, or the reason it failed. */
    internal suspend fun call(s: Server, script: String, timeout: Int): Pair<JsonObject?, String?> {
        val cmd = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
            "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" + script
        val r = c.caps.run(s, cmd, timeout)
        val out = r.out
        val j = answer(out)
        // Same rule as refresh: only "ok": false is a refusal. When the error is null, the JSON is
        // never null.
        if (j == null || (j["ok"] as? JsonPrimitive)?.booleanOrNull == false)
            return null to failure(s, out, j)
        return j to null
    }

    private fun failure(s: Server, out: String, j: JsonObject?): String = when {
        // Checked in order. With no JSON, usage or unknown-choice messages mean an older
        // LibreBackup, "not found" means none is installed, and anything else means no answer.
        j == null && (out.contains("invalid choice") || out.contains("usage:") || out.contains("unrecognized")) ->
            NEEDS_NEWER
        j == null && out.contains("not found") -> "${s.name} has no LibreBackup."
        j == null -> "${s.name} didn't answer."
        else -> {
            // "error" may be an object with "message" or a plain string.
            val err = j["error"]
            (err as? JsonObject)?.get("message")?.jsonPrimitive?.contentOrNull
                ?: (err as? JsonPrimitive)?.contentOrNull
                ?: "LibreBackup said no."
        }
    }

    /**
     * Null when no account key is set, nothing is stored for it, or the token is blank.
     */
    private fun token(): String? =
        c.storageBoxes.accountKey
            ?.let { c.providers.stored(it) }?.get("token")?.takeIf { it.isNotBlank() }

    /** Whether the app is linked to its Hetzner account at all. */
    val appLinked: Boolean get() = c.storageBoxes.connected

    /** Give the app's Hetzner token to LibreBackup on this server. [boxId], when given, picks the box. */
    suspend fun link(s: Server, boxId: String? = null): String? {
        // Every check comes before the maps are cleared, so a refused press leaves the last run's
        // steps and notes on screen.
        blocker(s)?.let { return it }
        if (busy[s.id] != null) return "Already working on ${s.name}."
        val tok = token() ?: return "Link Hetzner first. The token is missing from LibreVault."
        // ID has no quotes or spaces, so the box id stays one single-quoted word in the script.
        if (boxId != null && !ID.matches(boxId)) return "That box id looks wrong."
        steps.remove(s.id); notes.remove(s.id); errors.remove(s.id)
        try {
            step(s, "Giving LibreBackup your Hetzner link…")
            // The token travels over stdin to `company link hetzner`, not on the command line.
            // The box id goes on the command line.
            val script = "tok=\$(cat <<'LP_HZ_EOF_4b7a'\n$tok\nLP_HZ_EOF_4b7a\n)\n" +
                "printf '%s' \"\$tok\" | \$S librebackup company link hetzner" +
                (if (boxId != null) " --box '$boxId'" else "") + " --json 2>&1\necho \"hz-link-rc=\$?\"\n"
            // call adds the PATH and $S preamble. The quoted heredoc delimiter leaves $ and
            // backquotes in the token unexpanded.
            val (got, e) = withContext(c.p.io) { call(s, script, 90) }
            if (e != null) { log(s, "link failed: $e"); return e }
            // Read without locations or status only to name the box. A null state falls back to
            // "Now choose the box."
            val state = parseState(got!!, null, null)
            step(s, state?.box?.let { "Linked. Box: ${it.name}." } ?: "Linked. Now choose the box.")
            refresh0(s)
            return null
        } finally {
            // Runs on every return and exception, after refresh0 has put the mark back.
            busy.remove(s.id)
        }
    }

    /** Refresh while this server is marked busy; the busy text is put back afterwards. */
    private suspend fun refresh0(s: Server) {
        // Lifts the busy mark so the guard in refresh doesn't skip, then restores it. The caller's
        // finally still clears it at the end.
        val held = busy.remove(s.id)
        try {
            refresh(s)
        } finally {
            if (held != null) busy[s.id] = held
        }
    }

    /** Point LibreBackup on this server at the box [boxId]. */
    suspend fun chooseBox(s: Server, boxId: String): String? {
        blocker(s)?.let { return it }
        if (busy[s.id] != null) return "Already working on ${s.name}."
        if (!ID.matches(boxId)) return "That box id looks wrong."
        steps.remove(s.id); errors.remove(s.id)
        try {
            step(s, "Choosing the box…")
            val (_, e) = withContext(c.p.io) {
                // --no-token keeps the token already given and only changes the box.
                call(s, "\$S librebackup company link hetzner --no-token --box '$boxId' --json 2>&1\n", 60)
            }
            if (e != null) { log(s, "choose box failed: $e"); return e }
            refresh0(s)
            return null
        } finally {
            busy.remove(s.id)
        }
    }

    /**
     * Test the box with a temporary sub-account. Nothing is copied to Hetzner until this
     * test has passed.
     */
    suspend fun test(s: Server): String? {
        blocker(s)?.let { return it }
        if (busy[s.id] != null) return "Already working on ${s.name}."
        steps.remove(s.id); testSteps.remove(s.id); notes.remove(s.id); errors.remove(s.id)
        try {
            step(s, "Testing the box with a temporary sub-account…")
            val cmd = "PATH=/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin; export PATH; LC_ALL=C; export LC_ALL; unset LANG LANGUAGE\n" +
                "if [ \"\$(id -u)\" = 0 ]; then S=\"\"; else S=\"sudo -n\"; fi\n" +
                "\$S librebackup company test hetzner --json 2>&1\n"
            // Run directly rather than through call, because a failed test still carries its step
            // list and that must be shown.
            val r = withContext(c.p.io) { c.caps.run(s, cmd, 150) }
            val j = answer(r.out)
            val report = parseTest(j)
            if (report.isNotEmpty()) testSteps[s.id] = report
            // It is reported as a plain failure only when there are no steps and "ok" isn't true.
            if (report.isEmpty() && (j?.get("ok") as? JsonPrimitive)?.booleanOrNull != true) {
                val e = failure(s, r.out, j)
                log(s, "test failed: $e"); return e
            }
            // A pass needs both "ok": true and every reported step ok; an empty step list with
            // "ok": true passes.
            val ok = (j?.get("ok") as? JsonPrimitive)?.booleanOrNull == true && report.all { it.ok }
            report.forEach { log(s, "test: ${it.text} ${if (it.ok) "ok" else "FAILED"}") }
            if (!ok) {
                val e = report.firstOrNull { !it.ok }?.let { "The test stopped at: ${it.text}." }
                    ?: failure(s, r.out, j)
                // Only an explicit "cleaned": false adds the warning; a missing field adds
                // nothing.
                val cleaned = j?.get("cleaned")?.jsonPrimitive?.booleanOrNull == false
                return e + if (cleaned) " The temporary sub-account may still be on the box: delete the one labelled zalvotix-test at Hetzner." else ""
            }
            // Remember the pass here and, when the company store is ready, there too.
            passedHere.add(s.id)
            // A failed save is ignored; the pass is still held in passedHere for this session.
            runCatching {
                if (c.companyKeys.ready) c.companyKeys.save("hztest:${s.id}", "{\"tested\":true}")
            }
            notes[s.id] = "The test passed. The temporary sub-account is gone."
            refresh0(s)
            return null
        } finally {
            busy.remove(s.id)
        }
    }

    /** The step list LibreBackup reported, in order. */
    internal fun parseTest(j: JsonObject?): List<HzTestStep> =
        (j?.get("steps") as? JsonArray)?.mapNotNull { it as? JsonObject }?.map { st ->
            HzTestStep(
                st["text"]?.jsonPrimitive?.contentOrNull ?: st["id"]?.jsonPrimitive?.contentOrNull ?: "A step",
                st["ok"]?.jsonPrimitive?.booleanOrNull == true,
            )
        }.orEmpty()

    /**
     * Tick (or untick) one source. The first tick adds the Hetzner location when this
     * server has none yet, and uses the id LibreBackup reports for it.
     */
    suspend fun tick(s: Server, source: String, on: Boolean): String? {
        blocker(s)?.let { return it }
        if (busy[s.id] != null) return "Already working on ${s.name}."
        if (!NAME.matches(source)) return "That source name looks wrong."
        // Only turning a copy on needs the test; turning it off never does.
        if (on && !tested(s))
            return "Test it first. Nothing is copied to Hetzner until the test has passed."
        steps.remove(s.id); notes.remove(s.id); errors.remove(s.id)
        try {
            var loc = states[s.id]?.locationId
            // A location is added only when turning on with none known.
            if (on && loc == null) {
                step(s, "Adding the Hetzner place…")
                val (got, e) = withContext(c.p.io) {
                    call(s, "\$S librebackup location add hetzner --json 2>&1\n", 60)
                }
                if (e != null) { log(s, "location add failed: $e"); return e }
                // Takes the last Hetzner entry in the add command's answer.
                loc = (got!!["locations"] as? JsonArray)?.mapNotNull { it as? JsonObject }
                    ?.lastOrNull { it["kind"]?.jsonPrimitive?.contentOrNull == "hetzner" }
                    ?.get("id")?.jsonPrimitive?.contentOrNull
                    ?: return "LibreBackup didn't say where it put the Hetzner place."
            }
            // Turning off with no known location returns success without running anything.
            val placeId = loc ?: return null
            // The place id goes into the command in single quotes, so it must match ID like box
            // ids.
            if (!ID.matches(placeId)) return "LibreBackup gave a place name that looks wrong."
            step(s, if (on) "Making this source's own folder on the box and sending a test copy…" else "Stopping the copies…")
            val (got, err) = withContext(c.p.io) {
                call(
                    s,
                    "\$S librebackup source outside '$source' " + (if (on) "--on" else "--off") +
                        " --location '$placeId' --json 2>&1\n",
                    170,
                )
            }
            if (err != null) { log(s, "tick failed: $err"); return err }
            val outcome = (got!!["outside"] as? JsonArray)?.mapNotNull { it as? JsonObject }
                ?.firstNotNullOfOrNull { it["text"]?.jsonPrimitive?.contentOrNull }
            if (on) {
                step(s, "Done. The test copy worked.")
            }
            // Prefers LibreBackup's own text for the first outside entry.
            notes[s.id] = if (on) outcome ?: "Outside copy: Hetzner box"
                else "Stopped copying ${if (source == "this-server") "this server" else source} to Hetzner."
            refresh0(s)
            return null
        } finally {
            busy.remove(s.id)
        }
    }

    /**
     * Must start with a letter or digit, so "-rf" is refused while "this-server" passes. It allows
     * 1 to 64 characters.
     */
    private val NAME = Regex("[A-Za-z0-9][A-Za-z0-9._-]{0,63}")
    private val ID = Regex("[A-Za-z0-9._-]{1,64}")

    /** Delete one source's copy at Hetzner. */
    suspend fun forgetCopy(s: Server, source: String): String? {
        blocker(s)?.let { return it }
        if (busy[s.id] != null) return "Already working on ${s.name}."
        if (!NAME.matches(source)) return "That source name looks wrong."
        steps.remove(s.id); notes.remove(s.id); errors.remove(s.id)
        try {
            step(s, "Deleting the copy at Hetzner…")
            val (_, e) = withContext(c.p.io) {
                call(s, "\$S librebackup source forget-copy '$source' --yes --json 2>&1\n", 170)
            }
            if (e != null) { log(s, "forget-copy failed: $e"); return e }
            notes[s.id] = "The copy of $source at Hetzner was deleted."
            refresh0(s)
            return null
        } finally {
            busy.remove(s.id)
        }
    }

    /** Bring one source's copy back from Hetzner onto the server, as its forget-copy sibling runs. */
    suspend fun requestDownload(s: Server, source: String): String? {
        blocker(s)?.let { return it }
        if (busy[s.id] != null) return "Already working on ${s.name}."
        if (!NAME.matches(source)) return "That source name looks wrong."
        steps.remove(s.id); notes.remove(s.id); errors.remove(s.id)
        try {
            step(s, "Fetching the copy back from Hetzner…")
            val (_, e) = withContext(c.p.io) {
                call(s, "\$S librebackup source fetch-copy '$source' --json 2>&1\n", 170)
            }
            if (e != null) { log(s, "fetch-copy failed: $e"); return e }
            notes[s.id] = "The copy of $source is coming back from Hetzner."
            refresh0(s)
            return null
        } finally {
            busy.remove(s.id)
        }
    }

    /**
     * Clears only the per-server maps; passedHere and the company-store mark stay.
     */
    fun forget(id: String) {
        states.remove(id); busy.remove(id); steps.remove(id); testSteps.remove(id)
        errors.remove(id); notes.remove(id)
    }

    companion object {
        /** Said when the LibreBackup on the server is too old to know these commands. */
        const val NEEDS_NEWER = "This LibreBackup is too old to send copies to Hetzner. Update it first."

        /** Said when Hetzner has not been tested on this server. */
        const val NEEDS_TEST = "Test it first. Nothing is copied to Hetzner until the test has passed."
    }
}
