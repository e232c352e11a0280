package org.zalvotix.admin.provider

import java.security.SecureRandom
import org.zalvotix.admin.alphavps.AlphaVps
import org.zalvotix.admin.alphavps.AlphaVpsParse
import org.zalvotix.admin.alphavps.AvAway
import org.zalvotix.admin.alphavps.AvLocation
import org.zalvotix.admin.alphavps.AvNeedsPerson
import org.zalvotix.admin.alphavps.AvRefused
import org.zalvotix.admin.alphavps.OrderState
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan
import org.zalvotix.admin.platform.Platform

/**
 * AlphaVPS, driven through its web panel. The owner checks and pays each order on AlphaVPS's own
 * page, and the new server is found again by the label this app puts on the order.
 */
class AlphaVpsProvider(
    private val p: Platform,
    /** The host the panel session runs in. */
    private val host: AvHost,
) : HostingProvider {

    override val type = ProviderType.ALPHAVPS
    override val name = "AlphaVPS"
    override val signUpUrl = "https://alphavps.com/"
    override val creditHint =
        "Check the offers on AlphaVPS's own page before you buy."

    override val rescueProbe: String
        get() = RESCUE_PROBE

    private var last: Catalogue? = null
    private var login: RescueLogin? = null

    /** The label of the order placed and not yet settled. */
    private var pending: String? = null

    /** The server ids known when [buy] ran: the new server is none of them. */
    private var before: Set<String> = emptySet()
    /** The server ids of the last list read. */
    private var knownIds: Set<String> = emptySet()

    /** Servers whose panel label has been read once; a label read without failure is not read again. */
    private val labelChecked = HashSet<String>()

    /** Servers followed closely: their details are read on every list read. */
    private val watched = HashSet<String>()
    /** The servers as last listed. */
    private var lastServers: List<RemoteServer> = emptyList()

    /** Runs [block] and turns the panel's own failures into [HostFailure]s. */
    private fun <T> panel(block: () -> T): T =
        try {
            block()
        } catch (refused: AvRefused) {
            // Every panel failure gets code 0. A null message becomes an empty one.
            throw HostFailure(0, refused.message ?: "")
        } catch (away: AvAway) {
            throw HostFailure(0, away.message ?: "")
        } catch (person: AvNeedsPerson) {
            throw HostFailure(0, person.words)
        }

    override fun stalePlans(subsidiary: String) = last

    override fun plans(subsidiary: String, force: Boolean): Catalogue {
        val cached = last
        // A catalogue is kept for six hours.
        if (!force && cached != null &&
                p.now() - cached.fetchedAt < 21_600_000L) return cached
        val catalogue = panel {
            host.use("Reading AlphaVPS's plans") { panel ->
                val products = AlphaVps.GROUPS.flatMap { group ->
                    // A group that fails to answer is skipped rather than losing the whole catalogue.
                    runCatching { panel.storeGroup(group) }.getOrDefault(emptyList())
                }
                if (products.isEmpty()) throw HostFailure(0,
                    "AlphaVPS's store showed no plans. Try again in a moment.")
                val debian = HashMap<String, List<AvLocation>>()
                // Groups whose order form offers other systems but no Debian.
                val elsewhere = HashSet<String>()
                products.groupBy { it.group }.forEach { (group, offers) ->
                    // The cheapest plan's order form stands for its whole group.
                    val form = runCatching {
                        panel.orderForm(offers.minBy { it.monthly }.path)
                    }.getOrNull() ?: return@forEach
                    // A group whose form lists other systems but no Debian is dropped. A form with
                    // no systems listed at all keeps its group. A group whose form could not be
                    // read keeps its products but gets no locations.
                    if (form.debian == null && form.oses.isNotEmpty()) elsewhere.add(group)
                    debian[group] = form.locations
                }
                // Reading the order forms fills the basket; it is left empty again.
                runCatching { panel.emptyCart() }
                AlphaVpsParse.catalogue(
                    products.filter { it.group !in elsewhere }, debian,
                    p.now())
            }
        }
        last = catalogue
        return catalogue
    }

    override fun quote(plan: Plan, place: Place, subsidiary: String): Quote {
        if (place.code.isBlank()) {
            throw HostFailure(0, "AlphaVPS's places could not be read. Try again.")
        }
        panel {
            host.use("Checking the plan") { panel ->
                val form = panel.orderForm(plan.code)
                // A [HostFailure] thrown here is not caught by [panel] and reaches the caller
                // unchanged.
                if (form.debian == null) {
                    throw HostFailure(0, "AlphaVPS has no Debian 12 for ${plan.name}.")
                }
                val location = form.locations.firstOrNull { it.code == place.code }
                        ?: throw HostFailure(0,
                                "AlphaVPS does not sell ${plan.name} in ${place.city} (now).")
                if (!location.inStock) {
                    throw HostFailure(0,
                            "${plan.name} is out of stock in ${place.city} right now. Choose another place.")
                }
                runCatching { panel.emptyCart() }
            }
        }
        // The net and gross prices are both the plan's monthly price. The final price is only
        // known on AlphaVPS's page.
        return Quote(ProviderType.ALPHAVPS, "${plan.code}|${place.code}", plan, place,
                plan.currency, plan.monthly, plan.monthly, null,
                listOf("AlphaVPS's terms" to "https://alphavps.com/clients/terms"),
                false,
                "AlphaVPS shows the final price, with any tax, on its own order page. " +
                        "You pay there.",
            )
    }

    override fun discardQuote(quote: Quote) {
        // Nothing to do.
    }

    override fun buy(quote: Quote, publicKey: String?): Purchase {
        val (plan, place) = quote.plan to quote.place
        val label = newLabel()
        // The ids from the last [servers] read become the ids that the new server cannot have.
        before = knownIds
        val state = panel {
            host.use("Filling in the order", true) { panel ->
                // A basket left by an earlier read or other shopping is emptied first.
                runCatching { panel.emptyCart() }
                if (!panel.openOrderForm(plan.code)) {
                    throw HostFailure(0, "AlphaVPS's order page did not open.")
                }
                // The form is filled again, up to three more times, until it reads back as chosen.
                var made = panel.fillOrder(label, "Debian 12", place.code, CYCLE)
                var tries = 0
                // At most four fills in all, with a 1.2 s pause before each refill.
                while (!orderOk(made, label, place) && tries < 3) {
                    p.sleep(1_200)
                    made = panel.fillOrder(label, "Debian 12", place.code, CYCLE)
                    tries++
                }
                // A form that still reads back wrong does not fail the purchase. The owner is told
                // what to choose by hand.
                if (!orderOk(made, label, place)) {
                    "Choose ${missing(made, label, place)} in the order, then check it and pay. The app " +
                            "carries on once AlphaVPS has made the server."
                } else PAY_WORDS
            }
        }
        // Set only once the panel step has gone through. A failure above leaves the previous
        // pending label in place.
        pending = label
        host.handover(state)
        return Purchase(label, null)
    }

    override val paysOnTheirSite: Boolean
        get() = true

    override fun orderSettled() {
        host.handover(null)
        pending = null
    }

    override fun endSession() {
        // The password characters are overwritten before the reference is dropped.
        login?.password?.fill('\u0000')
        login = null
        pending = null
        host.close()
    }

    override fun servers(): List<RemoteServer> {
        val present = panel {
            host.use("Looking at your servers") { panel ->
                val services = panel.services()
                val pending = pending
                // Only ids above the highest numeric id known at [buy] get their panel label read.
                // When none of those ids are numbers, or [buy] ran before any list read, this is
                // null and only the text match can claim a server.
                val latest = before.mapNotNull { it.toLongOrNull() }.maxOrNull()
                services.map { service ->
                    // A new server belongs to the pending order when its text carries the label,
                    // or, read once per server, its panel label is the pending one.
                    val seen = service.id in watched ||
                            (pending != null && service.id !in before && when {
                                service.text.contains(pending, ignoreCase = true) -> true
                                // An id that is not a number counts as 0 and so is never newer.
                                // [labelChecked] comes last so that an id is only used up once it
                                // is newer.
                                latest != null && (service.id.toLongOrNull() ?: 0L) > latest
                                        && labelChecked.add(service.id) ->
                                    runCatching { panel.serviceLabel(service.id) }
                                            .onFailure { labelChecked.remove(service.id) }
                                            .getOrNull()
                                            .equals(pending, ignoreCase = true)
                                else -> false
                            })
                    // Once claimed, a server stays followed on every later read, even after
                    // [pending] is cleared.
                    if (seen) watched.add(service.id)
                    val shown = if (seen) runCatching { panel.details(service.id) }.getOrNull() else null
                    RemoteServer(
                            ProviderType.ALPHAVPS,
                            service.id,
                            if (seen && pending != null && service.id !in before) pending else service.text.take(60),
                            shown?.ip,
                            "",
                            "",
                            null,
                            shown?.let { AlphaVps.stateWords(it.state) } ?: "In your account",
                            null,
                            null,
                            shown?.rescue == true)
                }
            }
        }
        // Feeds [before] at the next [buy].
        knownIds = present.map { it.id }.toSet()
        lastServers = present
        return present
    }

    fun watch(id: String) { watched.add(id) }

    /**
     * A server that was not claimed is shown as "In your account", so it is never ready.
     */
    override fun ready(server: RemoteServer): Boolean =
            !server.ip.isNullOrBlank() && server.state == "Running"

    override val emailsRescuePassword: Boolean
        get() = false
    override val keyAtOrder: Boolean
        get() = false
    override val reinstallDropsKey: Boolean
        get() = true

    /** The followed server named after the purchase's label, or [PENDING] while there is none. */
    override fun newServerId(purchase: Purchase): String =
            lastServers.firstOrNull { it.id in watched && it.name == purchase.orderId }?.id
                    ?: PENDING

    override fun reinstall(id: String, publicKey: String, step: (String) -> Unit, waitMs: Long, pollMs: Long) {
        step("Checking the server")
        watch(id)
        // Fails when the panel shows no state for this server.
        panel {
            host.use("Checking the server") { panel ->
                panel.details(id)
                        ?: throw HostFailure(0, "AlphaVPS did not show this server's state.")
            }
        }
        step("The disk is replaced when it is encrypted")
    }

    override fun powerOn(id: String): Nothing =
            throw HostFailure(0,
                    "AlphaVPS servers are switched on and off in its own panel.")
    override fun powerOff(id: String): Nothing =
            throw HostFailure(0,
                    "AlphaVPS servers are switched on and off in its own panel.")
    override fun restart(id: String) {
        // Nothing to do here.
    }

    override fun rescue(id: String, on: Boolean, publicKey: String?) {
        watch(id)
        if (on) {
            val box = panel {
                host.use("Switching rescue mode on") { panel ->
                    panel.rescueOn(id)
                }
            }
            // The previous login's password is overwritten before it is replaced.
            login?.password?.fill('\u0000')
            login = RescueLogin(box.ip, box.port, box.user, box.password.toCharArray())
        } else {
            panel { host.use("Switching rescue mode off") { panel -> panel.rescueOff(id) } }
            login?.password?.fill('\u0000')
            login = null
        }
    }

    /** Hands the rescue login over once and forgets it. */
    override fun rescueLogin(id: String): RescueLogin? {
        // A second call returns null until rescue mode is switched on again. The caller then holds
        // the only reference to the password array.
        val held = login
        login = null
        return held
    }

    override fun rescueProblem(out: String) = rescueSystemProblem(out)

    companion object {
        /** The billing cycle every order is placed with. */
        const val CYCLE = "monthly"

        const val PAY_WORDS =
                "Check the order and pay. The app carries on once AlphaVPS has made the server."

        /** The server id given while the ordered server has not shown up yet. */
        const val PENDING = "\u0000waiting-for-the-server"

        /** Asks the rescue system whether it has apt-get and which system it is. */
        const val RESCUE_PROBE =
                "command -v apt-get >/dev/null 2>&1 && echo APT=yes || echo APT=no; . /etc/os-release 2>/dev/null; echo \"OSID=\$ID\"; echo \"OSNAME=\$PRETTY_NAME\""

        // [key] goes into the pattern unescaped, so only plain keys such as APT or OSID are
        // passed. The first line starting with KEY= wins. A missing key gives "".
        private fun findValue(out: String, key: String) =
                Regex("(?m)^$key=(.*)$").find(out)?.groupValues?.get(1)?.trim() ?: ""

        /**
         * Why the rescue system cannot be used, read from the output of [RESCUE_PROBE], or `null`
         * when it can.
         */
        fun rescueSystemProblem(out: String): String? {
            // Without the APT= line the probe did not run at all, so nothing else in the output is
            // trusted.
            if ("APT=" !in out) {
                return "AlphaVPS's rescue system did not answer the check, so nothing was changed. " +
                        "Rescue mode is switched off again."
            }
            val apt = findValue(out, "APT") == "yes"
            val os = findValue(out, "OSID").lowercase()
            val named = findValue(out, "OSNAME").ifBlank { os }.ifBlank { "an unknown system" }
            // A blank OSID passes when apt-get exists, because /etc/os-release may be absent. For
            // example, "APT=no", "OSID=debian" and "OSNAME=Debian GNU/Linux 12" give "…is Debian
            // GNU/Linux 12, with no apt-get, and…".
            return if (apt &&
                    (os == "debian" || os == "ubuntu" || os.isBlank())) null
            else "AlphaVPS's rescue system is $named${if (apt) "" else ", with no apt-get"}, and the encryption needs Debian. " +
                    "Rescue mode is switched off again and the server was not changed."
        }

        /**
         * A random eight-character label for a new order, leaving out the letters and digits that
         * are easily mistaken for one another.
         */
        fun newLabel(): String {
            // 32 characters, with no l, o, 0 or 1. Eight picks give 32^8 = 2^40, about 1.1 × 10^12
            // labels.
            val chars = "abcdefghijkmnpqrstuvwxyz23456789"
            val rng = SecureRandom()
            return String(CharArray(8) { chars[rng.nextInt(chars.length)] })
        }

        /** Whether the filled order holds the label, Debian 12, the place and the monthly cycle. */
        fun orderOk(st: OrderState, label: String, place: Place): Boolean =
                st.onForm && st.label == label && st.osFound &&
                        Regex("Debian 12", RegexOption.IGNORE_CASE).containsMatchIn(st.os) &&
                        st.placeFound &&
                        st.place.startsWith(place.code, ignoreCase = true) &&
                        st.cycle == CYCLE

        /** What the filled order still lacks, in words for the owner. */
        private fun missing(st: OrderState, label: String, place: Place): String {
            val needed = buildList {
                if (!Regex("Debian 12", RegexOption.IGNORE_CASE).containsMatchIn(st.os)) add("Debian 12")
                // The form's place only has to start with the code, matching [orderOk].
                if (!st.place.startsWith(place.code, ignoreCase = true)) add(place.code)
                if (st.label != label) add("the label $label")
            }.joinToString(", ")
            // When the OS, place and label all match but the order fails another check (form,
            // cycle or found flags), the owner is asked for "the details".
            return needed.ifBlank { "the details" }
        }
    }
}
