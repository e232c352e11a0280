package org.zalvotix.admin.domains

import kotlin.io.encoding.Base64

// The DNS message format itself: build the one query both resolvers send, build a reply
// (the test resolver answers with it), and parse whatever comes back.

internal object DnsWire {
    val codes = mapOf("A" to 1, "NS" to 2, "CNAME" to 5, "SOA" to 6, "PTR" to 12, "MX" to 15,
        "TXT" to 16, "AAAA" to 28, "SRV" to 33, "DS" to 43, "DNSKEY" to 48, "CAA" to 257)
    private val names = codes.entries.associate { it.value to it.key }

    // One question: "is there a record called NAME, of this TYPE". RD asks the resolver
    // to go and find the answer; an OPT record follows in the additional section.
    fun query(id: Int, name: String, type: String, recurse: Boolean = true): ByteArray = buildList {
        addU16(id); addU16(if (recurse) 0x0100 else 0); addU16(1); repeat(2) { addU16(0) }; addU16(1)
        for (label in name.trim('.').split('.').filter { it.isNotEmpty() }) {
            val raw = label.encodeToByteArray()
            require(raw.size in 1..63)
            add(raw.size.toByte()); for (b in raw) add(b)
        }
        add(0); addU16(codes[type] ?: error("unknown type $type")); addU16(1) // IN
        add(0); addU16(41); addU16(1232); repeat(3) { addU16(0) } // OPT with a 1232-byte payload
    }.toByteArray()

    private fun MutableList<Byte>.addU16(v: Int) { add((v shr 8).toByte()); add(v.toByte()) }

    // Parse a reply that came back. Null means garbage or cut off.
    fun parse(d: ByteArray): DnsReply? = try { read(d) } catch (e: Exception) { null }

    private fun u8(d: ByteArray, i: Int) = d[i].toInt() and 0xff
    private fun u16(d: ByteArray, i: Int) = (u8(d, i) shl 8) or u8(d, i + 1)

    // Answer records of a type we know; everything else is skipped.
    private fun read(d: ByteArray): DnsReply {
        val flags = u16(d, 2)
        var i = 12
        repeat(u16(d, 4)) { i = name(d, i).second + 4 } // the question is echoed back, we do not need it
        val out = mutableListOf<DnsRecord>()
        repeat(u16(d, 6)) {
            val (owner, p) = name(d, i)
            val type = u16(d, p)
            val ttl = (u16(d, p + 4) shl 16) or u16(d, p + 6)
            val len = u16(d, p + 8); val dp = p + 10
            names[type]?.let { type1 -> out += DnsRecord(owner.lowercase(), type1, ttl, data(d, type1, dp, len, { name(d, it) })) }
            i = dp + len
        }
        return DnsReply(flags and 0x0f, flags and 0x0400 != 0, flags and 0x0200 != 0, out)
    }

    // A name in wire format: labels each preceded by their length, ended by a zero byte.
    // 0xc0 means the name continues elsewhere in the message instead (a pointer). Returns
    // the name, with a dot after each label, and the offset right after the name.
    private fun name(d: ByteArray, start: Int): Pair<String, Int> {
        var i = start; val sb = StringBuilder(); var after = -1; var jumps = 0
        while (true) {
            val len = u8(d, i)
            if (len == 0) return sb.toString() to (if (after < 0) i + 1 else after)
            if (len and 0xc0 == 0xc0) {
                if (after < 0) after = i + 2
                i = ((len and 0x3f) shl 8) or u8(d, i + 1)
                if (++jumps > 20) error("loop") // a name that points at itself would never end
            } else { sb.append(d.decodeToString(i + 1, i + 1 + len)).append('.'); i += 1 + len }
        }
    }

    // The data of a record, written the way people write it: a name with a dot at the
    // end, bytes as hex, an address in its usual form. The whole thing reduces to this
    // one string, so everything compares and carries it in the same shape.
    private fun data(d: ByteArray, type: String, at: Int, len: Int, n: (Int) -> Pair<String, Int>): String =
        when (type) {
            "A" -> (0..3).joinToString(".") { u8(d, at + it).toString() }
            "AAAA" -> ipv6((0..7).map { u16(d, at + it * 2) })
            "MX" -> "${u16(d, at)} ${n(at + 2).first.lowercase()}"
            "NS", "CNAME", "PTR" -> n(at).first.lowercase()
            "DS", "DNSKEY" -> {
                val fixed = "${u16(d, at)} ${u8(d, at + 2)} ${u8(d, at + 3)}"
                // DS carries its digest as uppercase hex after the fixed fields, DNSKEY its public key as base64
                if (type == "DS") fixed + " " + (at + 4 until at + len).joinToString("") { (u8(d, it) + 256).toString(16).substring(1) }.uppercase() else fixed + " " + Base64.encode(d, at + 4, at + len)
            }
            "SRV" -> "${u16(d, at)} ${u16(d, at + 2)} ${u16(d, at + 4)} ${n(at + 6).first.lowercase()}"
            "CAA" -> {
                val tl = u8(d, at + 1); val tag = d.decodeToString(at + 2, at + 2 + tl)
                "${u8(d, at)} $tag \"${d.decodeToString(at + 2 + tl, at + len)}\""
            }
            "TXT" -> buildString { var p = at; while (p < at + len) { val n0 = u8(d, p); append(d.decodeToString(p + 1, p + 1 + n0)); p += 1 + n0 } }
            else -> ""
        }

    fun ipv6(g: List<Int>): String {
        var run = -1; var len = 0; var i = 0
        while (i < 8) {
            if (g[i] == 0) {
                var j = i; while (j < 8 && g[j] == 0) j++
                if (j - i > len && j - i > 1) { run = i; len = j - i }; i = j
            } else i++
        }
        if (run < 0) return g.joinToString(":") { it.toString(16) }
        return g.subList(0, run).joinToString(":") { it.toString(16) } + "::" +
            g.subList(run + len, 8).joinToString(":") { it.toString(16) }
    }

    // Our own answer to a query we just received, the question copied back at its top
    // and the answers put on after. The test resolver builds this to stand in for a real
    // one. rcode 3 means the name does not exist at all.
    fun reply(id: Int, question: ByteArray, rcode: Int, aa: Boolean, answers: List<Triple<String, String, String>>, ttl: Int = 300): ByteArray {
        val out = mutableListOf<Byte>()
        out.addU16(id); out.addU16(0x8180 or (if (aa) 0x400 else 0) or rcode); out.addU16(1); out.addU16(answers.size); out.addU16(0); out.addU16(0)
        val end = run { var i = 12; while (question[i].toInt() != 0) i += 1 + (question[i].toInt() and 0xff); i + 4 } // the question is one name and four bytes
        for (i in 12..end) out.add(question[i])
        for ((owner, t, v) in answers) {
            out.addName(owner); out.addU16(codes[t]!!); out.addU16(1); out.addU16(ttl shr 16); out.addU16(ttl and 0xffff)
            val d = mutableListOf<Byte>()
            when (t) {
                "DS" -> { val p = v.split(' '); d.addU16(p[0].toInt()); d.add(p[1].toInt().toByte()); d.add(p[2].toInt().toByte()); for (b in p[3].chunked(2)) d.add(b.toInt(16).toByte()) }
                "MX" -> { d.addU16(v.substringBefore(' ').toInt()); d.addName(v.substringAfter(' ')) }
                "NS", "CNAME", "PTR" -> d.addName(v)
                "CAA" -> { val p = v.split(' ', limit = 3); d.add(p[0].toInt().toByte()); d.add(p[1].length.toByte()); for (b in p[1].encodeToByteArray()) d.add(b); for (b in p[2].trim('"').encodeToByteArray()) d.add(b) }
                "A" -> for (x in v.split('.')) d.add(x.toInt().toByte())
                "TXT" -> for (c in v.chunked(255)) { val b = c.encodeToByteArray(); d.add(b.size.toByte()); for (x in b) d.add(x) }
                // a type the test reply cannot encode fails loudly instead of going quiet
                else -> error("test reply cannot build $t")
            }
            out.addU16(d.size); for (b in d) out.add(b)
        }
        return out.toByteArray()
    }

    private fun MutableList<Byte>.addName(name: String) {
        for (label in name.trim('.').split('.').filter { it.isNotEmpty() }) { val b = label.encodeToByteArray(); add(b.size.toByte()); for (x in b) add(x) }
        add(0)
    }
}
