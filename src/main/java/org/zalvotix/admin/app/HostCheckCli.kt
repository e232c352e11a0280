package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject

/**
 * Builds the arguments for the server's host checks (`--json`) and turns their
 * answers into plain values for a status screen.
 *
 * Nothing here re-verifies anything itself.
 */
object HostCheckCli {

    /** The arguments for the mail check. */
    fun mailArgs(): List<String> = listOf("system", "mail-check", "--json")

    /**
     * The arguments for probing a TCP connection to [host] on [port], 25 unless given.
     */
    fun probeArgs(host: String, port: Int = 25): List<String> =
        listOf("system", "probe-port", host, port.toString(), "--json")

    /**
     * Whether this host can run each app you might pick, one verdict and the reasons,
     * one `--app` per name in [apps].
     */
    fun canHostArgs(apps: List<String> = emptyList()): List<String> =
        buildList {
            add("system"); add("can-host")
            // Each app gets its own `--app` flag followed by its name; an empty list adds none,
            // leaving just the check and `--json`.
            apps.forEach { add("--app"); add(it) }
            add("--json")
        }

    /** RAM as text: under 1024 reads MB, otherwise GB with one decimal, a trailing ".0" dropped. */
    fun mem(mb: Long): String =
        if (mb < 1024) "$mb MB" else "${"%.1f".format(mb / 1024.0)} GB".replace(".0 GB"," GB")

    // --- Reading replies ---

    private fun str(o: JsonObject?, k: String) = MoveCli.str(o, k)

    /** The reply object, or null unless it says `ok`. */
    private fun answer(out: String): JsonObject? {
        // An unreadable reply yields null.
        val root = MoveCli.result(out) ?: return null
        // A reply that does not say `ok` also yields null, so a failed check reads the same as an
        // unreadable one.
        return if (!MoveCli.bool(root, "ok")) null else root
    }

    /** Host mail, read out of a mail-check reply. */
    fun mail(out: String): HostMail? {
        val root    = answer(out) ?: return null
        // The outbound part is required; without it there is no result at all. The other parts may
        // be absent and are read as they come.
        val out25   = MoveCli.obj(root, "outbound25") ?: return null
        val ptr     = MoveCli.obj(root, "ptr")
        val blk     = MoveCli.obj(root, "blocklists")
        val port25  = MoveCli.obj(root, "port25Local")
        return HostMail(
            outbound = OutboundPart(str(out25, "state"), str(out25, "detail")),
            ptr = PtrPart(
                state   = str(ptr, "state"),
                ipv4    = str(ptr, "ipv4"),
                name    = str(ptr, "name"),
                matches = MoveCli.bool(ptr, "matches"),
                detail  = str(ptr, "detail")
            ),
            lists = ListsPart(
                state   = str(blk, "state"),
                listed  = MoveCli.strings(blk, "listed"),
                checked = MoveCli.strings(blk, "checked")
            ),
            port25 = LocalPort(str(port25, "state"), str(port25, "by")),
            // Blank or "null" both mean no mail app on this host.
            mailApp = str(root, "mailApp").let { if (it.isNullOrBlank() || it == "null") null else it }
        )
    }

    /** Reach, read out of a probe-port reply. */
    fun probe(out: String): ProbeResult? {
        val root = answer(out) ?: return null
        // A reply without `open` gives no result, so a missing answer is never shown as a closed
        // port.
        if (root["open"] == null) return null
        return ProbeResult(
            open   = MoveCli.bool(root, "open"),
            banner = str(root, "banner"),
            ms     = MoveCli.long(root, "ms")
        )
    }

    /** Host capability, read out of a can-host reply. */
    fun canHost(out: String): CanHost? {
        val root = answer(out) ?: return null
        // The server part is required. Any verdict other than "no" or "warn", including a missing
        // one, counts as OK.
        val s = MoveCli.obj(root, "server") ?: return null
        return CanHost(
            server = HostServer(
                ramMb = MoveCli.long(s, "ramMb"), ramFreeMb = MoveCli.long(s, "ramFreeMb"),
                swapMb = MoveCli.long(s, "swapMb"), diskFreeGb = MoveCli.long(s, "diskFreeGb"),
                cpus = MoveCli.long(s, "cpus").toInt(), arch = str(s, "arch"), virt = str(s, "virt"),
                fuse = MoveCli.bool(s, "fuse"), tun = MoveCli.bool(s, "tun"), ipv6 = MoveCli.bool(s, "ipv6")
            ),
            apps = MoveCli.list(root, "apps").map { a ->
                AppVerdict(str(a, "app"),
                    when (str(a, "verdict")) {
                        "no"   -> Verdict.NO
                        "warn" -> Verdict.WARN
                        else   -> Verdict.OK
                    }, MoveCli.strings(a, "reasons"))
            }
        )
    }
}
