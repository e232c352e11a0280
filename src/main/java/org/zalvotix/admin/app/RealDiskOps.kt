package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/** LUKS ops by running `cryptsetup` over SSH as root. Passwords stream in over SSH stdin
 *  and reach cryptsetup via process substitution, so they never appear in the script source. */
class RealDiskOps(private val c: Controller, private val s: Server) : DiskRenewOps {

    /** The same server, logged in as root. */
    private fun target(): Server = if (s.sshUser == "root") s else s.copy(sshUser = "root")

    private suspend fun runOn(script: String, lines: Array<String>): String {
        // § stands in for a shell $ so Kotlin leaves shell variables alone while $dev and $slot
        // still interpolate. Newlines collapse to spaces so the script fits in one bash -c
        // argument.
        val oneline = script.replace('§', '$').replace(Regex("\\s*\\n\\s*"), " ")
        // The script is wrapped in single quotes, so a quote inside it would end the argument
        // early. okDev and okFile also reject quotes for this reason.
        require('\'' !in oneline)
        val call = SshCall(SshTo.OfServer(target()), c.bank.who(target()), "bash -c '$oneline'", timeoutMs = 120_000)
        // Each secret goes on its own stdin line. The trailing newline lets the last `read -r` get
        // a terminated line.
        val secret = (lines.joinToString("\n") + "\n").toCharArray()
        val r = withContext(c.p.io) { c.ssh.runSecret(call, secret) }
        return r.out
    }

    /** Defensive: only ever interpolate a path that looks like a device node, so a weird
     *  lsblk line can't inject shell. Belt-and-suspenders beyond lsblk's own output. */
    private fun okDev(d: String) = d.matches(Regex("/dev/[A-Za-z0-9._/-]+")) && ".." !in d

    /** LUKS devices on the host with their keyfile and mapping name from /etc/crypttab. */
    override suspend fun disks(): List<LuksDisk>? {
        val out = runOn(
            "\n            for d in §(lsblk -rno PATH,FSTYPE 2>/dev/null | while read -r p f; do [ \"§f\" = crypto_LUKS ] && echo \"§p\"; done); do\n" +
            "            u=§(cryptsetup luksUUID \"§d\" 2>/dev/null); kf=-; nm=-;\n" +
            "            if [ -r /etc/crypttab ]; then while read -r n s k o; do\n" +
            "            case \"§n\" in \"\"|\"#\"*) continue;; esac;\n" +
            "            case \"§s\" in\n" +
            "            UUID=*) [ \"§{s#UUID=}\" = \"§u\" ] || continue;;\n" +
            "            *=*) [ \"§(blkid -t \"§s\" -o device 2>/dev/null | head -n1)\" = \"§d\" ] || continue;;\n" +
            "            *) [ \"§(readlink -f \"§s\" 2>/dev/null)\" = \"§d\" ] || continue;;\n" +
            "            esac;\n" +
            "            nm=§n; kf=§{k:--}; case \"§kf\" in none) kf=-;; esac; break;\n" +
            "            done < /etc/crypttab; fi;\n" +
            "            echo \"LP-DISK §d §kf §nm\"; done; echo LP-END",
            arrayOf(),
        )
        // LP-END is echoed last, so its absence means the script did not run to completion.
        if ("LP-END" !in out) return null // failed or truncated output: fail closed
        val disks = out.lineSequence().map { it.trim() }
            .filter { it.startsWith("LP-DISK ") }
            .mapNotNull { l ->
                val t = l.split(' ').filter { it.isNotEmpty() }
                // Lines with too few fields or a malformed device path are dropped rather than
                // failing the whole list.
                if (t.size < 4 || !okDev(t[1])) null
                else LuksDisk(
                    dev = t[1],
                    // "-" marks an absent field
                    keyFile = t[2].takeUnless { it == "-" },
                    mapName = t[3].takeUnless { it == "-" },
                )
            }
            .toList()
        // A keyfile path must pass the same kind of fence as devices before it is ever used;
        // reject the whole snapshot otherwise.
        return if (disks.all { it.keyFile == null || okFile(it.keyFile) }) disks else null
    }

    /** Only an absolute path of plain characters and without `..` may be put into a shell line. */
    private fun okFile(f: String) = f.matches(Regex("/[A-Za-z0-9._/@+=,:-]+")) && ".." !in f
    override suspend fun opens(dev: String, pw: String): Boolean {
        if (!okDev(dev)) return false
        // printf %s writes no newline, so the key file holds exactly the password. cryptsetup
        // reads a key file verbatim, so an extra newline would become part of the passphrase.
        val r = runOn("IFS= read -r A; cryptsetup open --test-passphrase --key-file=<(printf %s \"§A\") \"$dev\" >/dev/null 2>&1 && echo LP-OK", arrayOf(pw))
        return "LP-OK" in r
    }

    override suspend fun slots(dev: String): List<Int>? {
        if (!okDev(dev)) return null // malformed device: fail closed ("couldn't check"), not "no slots"
        // Lists the enabled slots: LUKS1 "Key Slot N: ENABLED" lines, and LUKS2 "N: luks" entries
        // only inside the "Keyslots:" section (up to "Tokens:"/"Digests:"). Without LP-END ⇒ null.
        val out = runOn("\n            o=§(cryptsetup luksDump \"$dev\" 2>/dev/null) || exit 1; sec=0;\n" +
            "            while IFS= read -r l; do case \"§l\" in\n" +
            "            \"Keyslots:\"*) sec=1;; \"Tokens:\"*|\"Digests:\"*) sec=0;;\n" +
            "            \"Key Slot \"[0-9]*\": ENABLED\"*) n=§{l#Key Slot }; echo \"LP-SLOT §{n%%:*}\";;\n" +
            "            \"  \"[0-9]*\": luks\"*) [ §sec = 1 ] && { n=§{l#  }; echo \"LP-SLOT §{n%%:*}\"; };;\n" +
            "            esac; done <<< \"§o\"; echo LP-END", arrayOf())
        // The script exits before LP-END when luksDump fails.
        if ("LP-END" !in out) return null // cryptsetup failed or output truncated: fail closed
        return out.lineSequence().map { it.trim() }
            .filter { it.startsWith("LP-SLOT ") }
            .mapNotNull { it.removePrefix("LP-SLOT ").toIntOrNull() }
            .toList()
    }

    /** Whether `pw` opens `dev` via keyslot `slot` only. */
    override suspend fun opensSlot(dev: String, slot: Int, pw: String): Boolean {
        // $slot is put into the shell unquoted, and the range check keeps it a small plain number.
        if (!okDev(dev) || slot !in 0..<32) return false
        val r = runOn("IFS= read -r A; cryptsetup open --test-passphrase --key-slot $slot --key-file=<(printf %s \"§A\") \"$dev\" >/dev/null 2>&1 && echo LP-OK", arrayOf(pw))
        return "LP-OK" in r
    }

    /** Like [opensSlot] but the slot is tested against the host's keyfile, which must be
     *  readable by root. */
    override suspend fun opensSlotWithKeyFile(dev: String, slot: Int, keyFile: String): Boolean {
        // keyFile is interpolated inside double quotes, and okFile excludes $, backticks and
        // quotes.
        if (!okDev(dev) || !okFile(keyFile) || slot !in 0..<32) return false
        val r = runOn(
            "[ -r \"$keyFile\" ] && cryptsetup open --test-passphrase --key-slot $slot --key-file \"$keyFile\" \"$dev\" >/dev/null 2>&1 && echo LP-OK",
            arrayOf(),
        )
        return "LP-OK" in r
    }

    /** Authorize with `old` and add `s` as a new key — wire: lines =[old, new]. */
    override suspend fun addKey(dev: String, old: String, s: String): Boolean {
        if (!okDev(dev)) return false
        // --key-file carries the existing key (A, authorizing). The positional file is the new key
        // (B), so the order of lines matters.
        val r = runOn("IFS= read -r A; IFS= read -r B; cryptsetup luksAddKey --batch-mode --key-file=<(printf %s \"§A\") \"$dev\" <(printf %s \"§B\") >/dev/null 2>&1 && echo LP-OK", arrayOf(old, s))
        return "LP-OK" in r
    }

    /** Remove the key `pw` once `keeping` is confirmed to open `dev` — wire: lines =[pw, keeping]. */
    override suspend fun removeKey(dev: String, pw: String, keeping: String): Boolean {
        if (!okDev(dev)) return false
        val r = runOn("IFS= read -r A; IFS= read -r K; cryptsetup open --test-passphrase --key-file=<(printf %s \"§K\") \"$dev\" >/dev/null 2>&1 && cryptsetup luksRemoveKey --batch-mode \"$dev\" <(printf %s \"§A\") >/dev/null 2>&1 && echo LP-OK", arrayOf(pw, keeping))
        return "LP-OK" in r
    }

    /** Kill keyslot `slot` on `dev`, authorizing with `auth` — wire: lines =[auth]. */
    override suspend fun killSlot(dev: String, slot: Int, auth: String): Boolean {
        if (!okDev(dev) || slot !in 0..<32) return false
        val r = runOn("IFS= read -r A; cryptsetup luksKillSlot --batch-mode --key-file=<(printf %s \"§A\") \"$dev\" $slot >/dev/null 2>&1 && echo LP-OK", arrayOf(auth))
        return "LP-OK" in r
    }

    /** Store the password in the vault, under the pending key when `pending`. */
    override suspend fun saveVault(pw: String, origin: String?, pending: Boolean): Boolean {
        if (!c.secretsAvailable) return false
        // A pending password goes under its own key, so the entry stored under s.id is left
        // unchanged.
        val slot = if (pending) "${s.id}:pending" else s.id
        if (!c.secrets.save(SecretKind.DISK_PASSWORD, slot, pw)) return false
        // The revision is bumped only after a successful save.
        c.secretsRev++
        return true
    }
}
