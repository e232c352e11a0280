package org.zalvotix.admin.api

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/** Lowercase letters, digits and dashes, 1 to 40 long, not starting with a dash. */
val ID_RULE = Regex("[a-z0-9][a-z0-9-]{0,39}")

internal fun checkId(kind: String, id: String) {
    // matches needs the whole id to fit: "my-page" passes, "-x" and "My" fail.
    require(ID_RULE.matches(id)) { "$kind id '$id' must be 1 to 40 lowercase letters, digits and dashes" }
}

/**
 * What the edition asked for. Compose reads these lists; a stock build
 * has them all empty, which is the whole definition of stock.
 */
object Extensions {
    /** The edition API this build speaks. */
    const val apiVersion: Int = 6

    /** The oldest edition API this build can still run. */
    const val minApiVersion: Int = 1

    val pages = mutableStateListOf<ExtPage>()
    val serverTabs = mutableStateListOf<ExtServerTab>()
    val cards = mutableStateListOf<ExtCard>()
    val settingsSections = mutableStateListOf<ExtSettingsSection>()
    val probes = mutableStateListOf<ExtProbe>()
    val actions = mutableStateListOf<ExtAction>()

    /** What the brand hides, as ids. Set by [applyBrand]. */
    var hidden by mutableStateOf<Set<String>>(emptySet())
        private set

    /** The brand's order of parts, as ids. Set by [applyBrand]. */
    var order by mutableStateOf<List<String>>(emptyList())
        private set

    /** What would not load, as lines to show the user instead of failing quietly. */
    val problems = mutableListOf<String>()

    val isStock: Boolean
        get() = pages.isEmpty() && serverTabs.isEmpty() && cards.isEmpty() &&
            settingsSections.isEmpty() && probes.isEmpty() && actions.isEmpty() && hidden.isEmpty() && order.isEmpty()

    /**
     * Runs the edition's [Edition.register] block and gathers what it
     * asked for. Returns whether it loaded.
     *
     * Anything it throws is caught. When this returns false every list
     * is rolled back to what it held before, the brand flags are left
     * untouched, and the failure becomes one line in [problems].
     */
    fun install(e: Edition): Boolean {
        // An out-of-range version is refused before register runs, so there is nothing to roll
        // back.
        if (e.apiVersion !in 1..apiVersion) {
            problems += "The edition was written for edition API ${e.apiVersion}; " +
                "this app has API $minApiVersion to $apiVersion. It was not loaded."
            return false
        }
        // Snapshots so a failure rolls back everything the edition added.
        val pagesBefore = pages.toList()
        val tabsBefore = serverTabs.toList()
        val cardsBefore = cards.toList()
        val sectionsBefore = settingsSections.toList()
        val probesBefore = probes.toList()
        val actionsBefore = actions.toList()
        return try {
            e.register()
            // Parts sharing an id: keep the first one and record a problem.
            dedupe()
            // A tab or card naming an Action nobody registered is a button
            // that does nothing, which looks like a broken app rather than a
            // slip. Say so.
            checkActions()
            true
        } catch (error: Throwable) {
            // The lists are cleared and refilled rather than replaced, because Compose reads these
            // same list objects.
            pages.clear()
            pages += pagesBefore
            serverTabs.clear()
            serverTabs += tabsBefore
            cards.clear()
            cards += cardsBefore
            settingsSections.clear()
            settingsSections += sectionsBefore
            probes.clear()
            probes += probesBefore
            actions.clear()
            actions += actionsBefore
            problems.add("The edition could not be loaded: ${error.message ?: error::class.simpleName}")
            false
        }
    }

    private fun <T> MutableList<T>.dedupeIn(id: (T) -> String, kind: String) {
        val seen = HashSet<String>()
        var dropped = 0
        var i = 0
        while (i < size) {
            // The index moves on only for a first sighting. After removeAt the next item slides
            // into i and is checked in turn, so the first one registered is kept.
            if (seen.add(id(this[i]))) i++ else {
                removeAt(i)
                dropped++
            }
        }
        // One line per kind, however many duplicates were dropped.
        if (dropped > 0) problems.add("Two $kind share an id; the later one was ignored.")
    }

    private fun dedupe() {
        pages.dedupeIn({ it.id }, "pages")
        serverTabs.dedupeIn({ it.id }, "server tabs")
        cards.dedupeIn({ it.id }, "cards")
        settingsSections.dedupeIn({ it.id }, "settings sections")
        probes.dedupeIn({ it.id }, "probes")
        actions.dedupeIn({ it.id }, "actions")
    }

    /**
     * A tab or card that names an Action nobody registered does not fail
     * to load, it simply shows no button, which reads as a broken app.
     * Tell the author instead.
     */
    private fun checkActions() {
        val known = actions.map { it.id }.toSet()
        val named = serverTabs.flatMap { it.actions } + cards.flatMap { it.actions }
        // A missing id named by several tabs or cards is reported once.
        named.filterNot { it in known }.distinct().forEach {
            problems.add("A tab or card names the action '$it', which is not registered; it shows no button.")
        }
    }

    /** An Action the screen can run by its id, or null. */
    fun action(id: String): ExtAction? = actions.firstOrNull { it.id == id }

    /** What never hides, whatever the brand says. */
    private val NEVER_HIDDEN = setOf("overview", "settings")

    /**
     * Records what the brand hides and orders, and returns the ids it
     * named that are not real parts.
     *
     * A part the edition added may be named as `ext:<its id>`.
     */
    fun applyBrand(hide: String, order: String): List<String> {
        val hiding = split(hide)
        val ordering = split(order)
        // Unknown ids are still stored. Any id starting with "ext:" counts as known, whether or
        // not that part was registered.
        val unknown = (hiding + ordering).filterNot { known(it) }.distinct()
        // "overview" and "settings" are dropped quietly, not reported as unknown. The order keeps
        // every id.
        this.hidden = hiding.filter { k -> k !in NEVER_HIDDEN }.toSet()
        this.order = ordering
        return unknown
    }

    /**
     * Blanks and stray commas drop out: "a, ,b" gives ["a","b"], and "" gives an empty list.
     */
    private fun split(s: String): List<String> =
        s.split(',').map { it.trim() }.filter { it.isNotEmpty() }

    private fun known(id: String): Boolean =
        id.startsWith("ext:") || id in BuiltIn.ids

    /** A part the brand wanted out of the way. */
    fun isHidden(id: String): Boolean = id in hidden

    /** A part the edition registered, by the id it was registered under. */
    fun isExtHidden(extId: String): Boolean = "ext:$extId" in hidden

    /**
     * Parts in the brand's order. Parts it does not name go after the
     * named ones, keeping their own order.
     */
    fun <T> ordered(items: List<T>, id: (T) -> String): List<T> {
        // With no order, the same list is returned, not a copy.
        if (order.isEmpty()) return items
        // sortedBy is stable and unnamed parts sort as Int.MAX_VALUE, so they follow the named
        // ones in their own order. With order ["b","a"], items a, c, b come out b, a, c.
        return items.sortedBy { order.indexOf(id(it)).let { i -> if (i < 0) Int.MAX_VALUE else i } }
    }

    /** Clears everything the edition and the brand set. */
    fun reset() {
        pages.clear()
        serverTabs.clear()
        cards.clear()
        settingsSections.clear()
        probes.clear()
        actions.clear()
        hidden = emptySet()
        order = emptyList()
        // problems is cleared here, while install only ever appends to it.
        problems.clear()
    }
}
