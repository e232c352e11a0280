package org.zalvotix.admin.health

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.plural

/** The whole answer to "is my stuff OK", reduced to one honest sentence. */
object Glance {
    /** Consumer words for a server's state. */
    fun dot(reach: Reach?, health: Light?, attention: Boolean): Pair<Dot, String> =
        when {
            // Reach is checked before health, so an offline or locked server never reports health;
            // a null reach reads as not checked.
            reach == Reach.WAITING_UNLOCK -> Dot.WAITING to "Waiting to unlock"
            reach == Reach.UNREACHABLE -> Dot.DOWN to "Offline"
            reach == Reach.ONLINE -> when {
                health == Light.DOWN -> Dot.DOWN to "Something is down"
                // Attention items alone raise a warning even when health is fine.
                health == Light.WARN || attention -> Dot.WARN to "Things that may need your attention"
                else -> Dot.OK to "All well"
            }
            else -> Dot.UNKNOWN to "Not checked yet"
        }

    fun items(c: Controller): List<GlanceItem> =
        c.servers.map { s ->
            val (d, w) = dot(
                c.reach[s.id], c.health.light(s.id), c.attention(s.id).isNotEmpty()
            )
            GlanceItem(s.id, s.name, d, w)
        }

    /** The worst kind of dot wins, with its count. */
    fun summary(items: List<GlanceItem>): String {
        if (items.isEmpty()) return "No servers yet"
        fun n(d: Dot) = items.count { it.dot == d }
        val down = n(Dot.DOWN); val waiting = n(Dot.WAITING)
        val warn = n(Dot.WARN); val unknown = n(Dot.UNKNOWN)
        // Branch order sets priority: down, then waiting, then warn. Unknown servers mixed with OK
        // ones read as well; only all-unknown says "Checking…".
        return when {
            down > 0 -> if (down == 1) "1 is down" else "$down are down"
            waiting > 0 -> if (waiting == 1) "1 is waiting to be unlocked" else "$waiting are waiting to be unlocked"
            warn > 0 -> if (warn == 1) "1 needs a look" else "$warn need a look"
            unknown == items.size -> "Checking…"
            items.size == 1 -> "All well"
            else -> "All ${plural(items.size, "server")} well"
        }
    }

    /** A key that changes whenever any server's id, name or dot changes. */
    fun signature(items: List<GlanceItem>): String =
        items.joinToString("|") { "${it.id}:${it.name}:${it.dot}" }
}
