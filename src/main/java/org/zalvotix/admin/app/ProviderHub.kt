package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.provider.Connectors
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo

/**
 * Every external provider the app can talk to, in one place.
 *
 * A provider is an entry in [ProviderCatalogue]. The keys they use are kept in
 * LibreVault, once, for the whole company.
 */
class ProviderHub(private val c: Controller) {

    var phase by mutableStateOf(DraftPhase.EDITING)
    var message by mutableStateOf("")

    /** Field values typed on the connect screen, by field key. */
    val draft: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** Live link state per connected provider, kept in memory only. */
    val links: SnapshotStateMap<String, ProviderLink> = mutableStateMapOf()

    private val inFlight = HashSet<String>()

    /** Base URL overrides per provider, passed to the connectors. LP_BASES fills it at start. */
    val bases = HashMap<String, String>(envBases)

    /** Namecheap's sandbox, for testing without touching a live account. */
    fun setNamecheapSandbox(enabled: Boolean) {
        // Off goes back to the base LP_BASES gives, if any.
        if (enabled) bases["namecheap"] = SANDBOX else envBases["namecheap"]?.let { bases["namecheap"] = it } ?: bases.remove("namecheap")
        c.updateSettings(c.settings.copy(namecheapSandbox = enabled))
    }

    /** Apply the saved sandbox and preview settings. */
    fun applySandbox() {
        // Only ever adds the override; bases starts from LP_BASES, so a sandbox turned off is not in it.
        if (c.settings.namecheapSandbox) bases["namecheap"] = SANDBOX
        ProviderCatalogue.previews = c.settings.previewProviders
    }

    /** Show or hide services not yet finished testing against a real account. */
    fun setPreviews(enabled: Boolean) {
        ProviderCatalogue.previews = enabled
        c.updateSettings(c.settings.copy(previewProviders = enabled))
    }

    /** When [refreshStale] last ran. */
    private var lastSweep = 0L

    /** Keys of connected accounts. Catalogue ids, or a unique key for a second account. */
    val connectedIds: List<String> get() = c.settings.providerIds

    /** Catalogue entry for a key. */
    fun info(id: String): ProviderInfo? = ProviderCatalogue.byId(id)
    fun accountsOf(id: String) = connectedIds.filter { ProviderCatalogue.baseId(it) == id }
    /**
     * The '#' marks a second account; checkAndSave tests for it. Example: a base id plus "#" plus
     * six characters of a new id.
     */
    fun newAccountKey(id: String) = ProviderCatalogue.baseId(id) + "#" + newId().take(6)

    fun displayName(key: String): String {
        val base = info(key)?.name ?: key
        val label = c.settings.providerLabels[key]?.takeIf { it.isNotBlank() }
        // With a label "Work", a provider named "Example" shows as "Example · Work"; a blank label
        // shows the name alone.
        return if (label == null) base else "$base · $label"
    }

    /** Key id inside the vault. */
    fun keyIdOf(key: String) = "provider:$key"

    /** State for a connected provider, or how far along connecting it is. */
    fun state(id: String): ProviderState {
        // Read only so this call depends on secretsRev; store, updateStored and disconnect bump
        // it, so a result from before a key change goes stale.
        @Suppress("UNUSED_VARIABLE") val keepObserving = c.secretsRev
        // These need no stored key.
        when (id) {
            "alphavps" ->
                return ProviderState(ConnState.BUILTIN, "Works through its website")
            "ovh" -> return ovhState()
            "any-vps" ->
                return ProviderState(ConnState.BUILTIN, "Always available")
        }

        if (id !in connectedIds) return ProviderState(ConnState.OFF, "Not connected")
        if (!c.companyKeys.ready) {
            return ProviderState(ConnState.LOCKED, LibreVaultNeeded.line(c.secrets.status))
        }
        // Links live in memory, so after a restart every connected key shows as checking until
        // refreshStale fills it in.
        val link = links[id] ?: return ProviderState(ConnState.CHECKING, "Checking…")
        return ProviderState(link.conn, link.message)
    }

    private fun ovhState(): ProviderState {
        val ovh = c.ovh
        if (c.accounts.any { it.type == ProviderType.OVH }) return when (ovh.state) {
            OvhState.CONNECTED -> ProviderState(ConnState.OK,
                ovh.info?.expiration?.let { "Key valid until ${it.take(10)}" } ?: "Key has no end date")
            OvhState.EXPIRED -> ProviderState(ConnState.FAILED, "OVH no longer accepts the key")
            OvhState.CHECKING -> ProviderState(ConnState.CHECKING, "Checking…")
            OvhState.UNREACHABLE ->
                ProviderState(ConnState.UNREACHABLE, "OVH didn't answer. It is asked again by itself.")
            OvhState.WAITING ->
                ProviderState(ConnState.CHECKING, "Waiting for you to approve it at OVH")
            OvhState.NO_KEEPER, OvhState.KEEPER_LOCKED ->
                ProviderState(ConnState.LOCKED, LibreVaultNeeded.line(c.secrets.status))
            OvhState.KEY_ELSEWHERE ->
                ProviderState(ConnState.LOCKED, "The OVH key is kept in LibreVault. It opens once this device can read it.")
            OvhState.NEED_APP, OvhState.READY ->
                ProviderState(ConnState.OFF, "Set-up not finished")
        }
        if (ovh.keyElsewhere) {
            return ProviderState(ConnState.LOCKED,
                "The OVH key is kept in LibreVault. It opens once this device can read it.")
        }
        return ProviderState(ConnState.OFF, "Not connected")
    }

    // ---- connecting ----

    /** Open the connect screen for [id], or the OVH set-up, which is its own flow. */
    fun open(id: String) {
        if (id == "alphavps") {
            // Opens the installer instead of a connect screen.
            c.installer.open()
            return
        }
        draft.clear(); phase = DraftPhase.EDITING; message = ""
        c.go(if (id == "ovh") Screen.ConnectOvh else Screen.ProviderConnect(id))
    }

    /** Open the connect screen for a second account on the same provider. */
    fun addAccount(id: String) = open(newAccountKey(id))

    fun needKeeper(): Boolean {
        @Suppress("UNUSED_VARIABLE") val keep = c.secretsRev
        if (!c.companyKeys.ready) {
            message = LibreVaultNeeded.line(c.secrets.status)
            return false
        }
        return true
    }

    /**
     * Check what was typed with the provider and, if it passes, file it with the
     * company's other keys.
     */
    fun checkAndSave(id: String) {
        val info = info(id) ?: return
        val newAccount = id.contains('#')
        // A second tap while a check runs is ignored, so only one check and one save happen per
        // draft.
        if (phase == DraftPhase.CHECKING) return
        if (!needKeeper()) { phase = DraftPhase.FAILED; return }

        val fields = info.fields.associate { it.key to (draft[it.key] ?: "").trim() }
        // Fields are tested in catalogue order and only the first empty one is reported; a value
        // of only spaces counts as empty after trim.
        fields.firstNotNullOfOrNull { (k, v) -> k.takeIf { v.isEmpty() } }?.let { k ->
            phase = DraftPhase.FAILED
            message = "Fill in ${info.fields.first { it.key == k }.label.replaceFirstChar { c2 -> c2.lowercase() } } first."
            return
        }

        val label = (draft[LABEL] ?: "").trim()
        // A key holding '#' is a second account and needs a name, unless one is already saved for
        // it.
        if (newAccount && label.isEmpty() && c.settings.providerLabels[id].isNullOrBlank()) {
            phase = DraftPhase.FAILED
            message = "Give this account a name first, so you can tell the accounts apart."
            return
        }
        // Two accounts of one provider may not share a name.
        if (accountsOf(info.id).filter { it != id }
                .any { c.settings.providerLabels[it].equals(label, ignoreCase = true) } && label.isNotEmpty()) {
            phase = DraftPhase.FAILED
            message = "Another account already has that name."
            return
        }

        phase = DraftPhase.CHECKING; message = ""
        c.scope.launch {
            // Namecheap calls go through their own HTTP client.
            val result = withContext(c.p.io) {
                // bases carries the sandbox URL when it is on; Namecheap goes through
                // namecheapVia, everything else through the shared client.
                Connectors.check(info.id, if (info.id == "namecheap") c.namecheapVia else c.p.http,
                    fields, bases)
            }
            if (result.ok) {
                // On a failed save, message keeps the vault line set by store, since this returns
                // before result.message is written below.
                if (!store(info, id, fields, label)) { phase = DraftPhase.FAILED; return@launch }
                links[id] = ProviderLink(if (result.verified) ConnState.OK else ConnState.UNVERIFIED,
                    result.message, c.p.now())
                draft.clear()
                phase = DraftPhase.OK
                c.domains.afterLink(id)
            } else phase = DraftPhase.FAILED
            message = result.message

            // Diagnostic log for Hetzner links.
            if (info.id.startsWith("hetzner")) {
                // The provider's message is cut to 120 characters in the log.
                c.p.log("${info.id} link: check ${if (result.ok) "passed" else "failed"}: ${result.message.take(120)}")
            }
        }
    }

    private fun store(info: ProviderInfo, id: String, fields: Map<String, String>, label: String): Boolean {
        val blob = appJson.encodeToString(JsonObject.serializer(),
            JsonObject(fields.mapValues { JsonPrimitive(it.value) }))
        // If the vault refuses the save, the settings are left untouched, so the provider is not
        // listed as connected.
        if (!c.companyKeys.save(keyIdOf(id), blob)) {
            message = LibreVaultNeeded.line(c.secrets.status); return false
        }
        var s = c.settings
        if (id !in s.providerIds) s = s.copy(providerIds = s.providerIds + id)
        if (label.isNotEmpty()) s = s.copy(providerLabels = s.providerLabels + (id to label))
        // copy makes a new object, so identity tells whether anything changed; settings are
        // written only then.
        if (s !== c.settings) c.updateSettings(s)
        c.secretsRev++
        return true
    }

    private fun displayNameFor(info: ProviderInfo, label: String) =
        if (label.length > 0) "${info.name} · $label" else info.name

    fun rename(key: String, label: String) {
        val name = label.trim()
        // A blank name removes the label rather than saving an empty one.
        c.updateSettings(c.settings.copy(providerLabels =
            if (name.isEmpty()) c.settings.providerLabels - key else c.settings.providerLabels + (key to name)))
    }

    /** A clipboard value, but only the kind that looks like a token. */
    fun tokenFromClipboard(text: String?): String? {
        val t = text?.trim().orEmpty()
        // Trimmed text of 32 to 200 letters, digits, dots, underscores or dashes; 31 characters,
        // or any inner space, gives null.
        return t.takeIf { t.matches(Regex("[A-Za-z0-9._-]{32,200}")) }
    }

    /** The stored fields for a connected provider, or null when there are none to read. */
    fun stored(id: String): Map<String, String>? {
        if (!c.companyKeys.ready || info(id) == null) return null
        // A blob that is not a JSON object, or holds a non-primitive value, throws and is read as
        // null.
        val s = c.companyKeys.get(keyIdOf(id)) ?: return null
        return try {
            (appJson.parseToJsonElement(s) as JsonObject).mapValues { it.value.jsonPrimitive.content }
        } catch (_: Exception) { null }
    }

    /** Apply [change] to the stored fields and save them back. */
    fun updateStored(id: String, change: (MutableMap<String, String>) -> Unit): Boolean {
        if (!needKeeper()) return false
        // Only updates an existing entry; with nothing stored yet, change is never called and
        // false is returned.
        val map = (stored(id) ?: return false).toMutableMap()
        change(map)
        val blob = appJson.encodeToString(JsonObject.serializer(),
            JsonObject(map.mapValues { JsonPrimitive(it.value) }))
        if (!c.companyKeys.save(keyIdOf(id), blob)) {
            message = LibreVaultNeeded.line(c.secrets.status); return false
        }
        c.secretsRev++
        return true
    }

    /** Forget what was stored locally. It does NOT delete the key at the provider. */
    fun disconnect(id: String) {
        // OVH has its own flow and is disconnected there, without the LibreVault check.
        if (id == "ovh") { c.ovh.disconnect(); return }
        val info = info(id) ?: return
        if (!needKeeper()) return
        c.companyKeys.remove(keyIdOf(id))
        c.updateSettings(c.settings.copy(providerIds = c.settings.providerIds - id,
            providerLabels = c.settings.providerLabels - id))
        links.remove(id)
        c.secretsRev++
        phase = DraftPhase.EDITING; message = ""
        c.say(displayName(id) + " disconnected. Its key was removed from this app. " +
            "To make it stop working everywhere, delete it on ${info.name}'s website too.")
    }

    // ---- link health ----

    /** Check every linked key again, at most once every ten minutes unless [force] is set. */
    fun refreshStale(force: Boolean = false) {
        if (!c.companyKeys.ready) return
        val now = c.p.now()
        for (id in connectedIds) {
            val link = links[id]
            // Ten minutes is 600000 ms, the same as CHECK_EVERY_MS.
            if (!force && link != null && now - link.checkedAt < 10 * 60 * 1000) continue
            // add returns false when a check for this key is already running, so one key never has
            // two checks racing to write links.
            if (!inFlight.add(id)) continue
            val info = info(id)
            val fields = stored(id)
            // Drop the reservation taken above when there is nothing to check, or this key would
            // be skipped on every later sweep.
            if (info == null || fields == null) { inFlight.remove(id); continue }
            c.scope.launch {
                try {
                    val result = withContext(c.p.io) {
                        Connectors.check(info.id, if (info.id == "namecheap") c.namecheapVia else c.p.http,
                            fields, bases)
                    }
                    val state = when {
                        result.ok -> ProviderLink(
                            if (result.verified) ConnState.OK else ConnState.UNVERIFIED,
                            result.message, c.p.now())
                        // An unreachable provider keeps an earlier FAILED; otherwise
                        // it shows as unreachable.
                        result.offline -> when {
                            // The earlier link is kept with its old checkedAt, so the next sweep
                            // past ten minutes checks it again.
                            links[id]?.conn == ConnState.FAILED -> links[id]!!
                            else -> ProviderLink(ConnState.UNREACHABLE,
                                result.message, c.p.now())
                        }
                        else -> ProviderLink(ConnState.FAILED, result.message, c.p.now())
                    }
                    links[id] = state
                } finally { inFlight.remove(id) }
            }
        }
        // Set even when every key was skipped, so tick waits again before the next sweep.
        lastSweep = now
        if (connectedIds.any() || c.accounts.any()) {
            if (c.accounts.any()
                && (force || now - c.ovh.lastCheck >= CHECK_EVERY_MS)
            ) c.ovh.refresh(true)
        }
    }

    /** Periodic tick: syncs the shared OVH key and re-checks links when due. */
    fun tick() {
        // A failed sync must not stop the link checks below.
        runCatching { c.ovh.syncShared() }
        val now = c.p.now()
        // A connected account that has never been checked is checked early,
        // without waiting for the ten-minute sweep.
        val fresh = c.companyKeys.ready && now - lastSweep >= 5_000 &&
            connectedIds.any { links[it] == null && it !in inFlight }
        // A never-checked account triggers a sweep at most once every 5 seconds.
        if (now - lastSweep >= 10 * 60 * 1000 || fresh) refreshStale()
    }

    companion object {
        const val CHECK_EVERY_MS = 600000L
        const val LABEL = "__label"
        const val SANDBOX = "https://api.sandbox.namecheap.com"

        /** LP_BASES, read as LP_DEMO is: comma-separated `id=url` pairs that point a company's API elsewhere. */
        val envBases: Map<String, String> = System.getenv("LP_BASES").orEmpty().split(',')
            .mapNotNull { pair -> pair.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() } }
            .filter { it.first.isNotEmpty() && it.second.isNotEmpty() }.toMap()
    }
}
