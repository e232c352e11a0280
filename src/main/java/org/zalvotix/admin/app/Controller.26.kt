package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Provider
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Seed
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.Settings
import org.zalvotix.admin.model.Unlock
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.platform.Platform
import org.zalvotix.admin.ssh.SshCandidate
import org.zalvotix.admin.ssh.SshConfig
import org.zalvotix.admin.transfer.Transfer
import java.util.Locale

class Controller(private val platform: Platform) {
    /**
     * With SupervisorJob, one failed launch doesn't cancel the others in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    class CertAsk(
        val serverId: String,
        val origin: String,
        val fingerprint: String,
        val changed: Boolean
    )

    private val servers: SnapshotStateList<Server> = mutableStateListOf()
    private val accounts: SnapshotStateList<ProviderAccount> = mutableStateListOf()
    /** Results of the last account key check. */
    private val checkResults: SnapshotStateMap<String, String> = mutableStateMapOf()
    private val pair = PairHub(scope)

    /**
     * Null when the platform's boxes are not InProcessBoxes.
     */
    private val keys = ManagedKeys(platform.boxes as? InProcessBoxes)

    private class Return(val from: Spot, val to: Spot)

    class RunningTask(val key: String, val serverId: String, val title: String, val step: String)

    /** Remove a provider account and its saved API keys, and unlink the servers
     *  that used it. */
    fun deleteAccount(a: ProviderAccount) {
        secretDelete(a.secretKey)
        // OVH accounts also remove the shared "ovh:shared" secret.
        if (a.type == ProviderType.OVH) secretDelete("ovh:shared")
        accounts.removeAll { it.id == a.id }
        // Linked servers stay but lose their accountId. Each one is replaced by index, so the
        // state list records the change.
        for (i in servers.indices) {
            if (servers[i].provider.accountId == a.id)
                servers[i] = servers[i].copy(provider = servers[i].provider.copy(accountId = null))
        }
        save()
    }

    /** Test the saved keys against the OVH servers that use an account. */
    fun checkAccount(a: ProviderAccount) {
        val k = keysOf(a)
        // Cleared before any early return, so stale results never outlive a new check.
        checkResults.clear()
        if (k == null) return say("Save the three codes first.", error = true)
        val targets = servers.filter {
            // Only OVH servers on this account that have a non-blank service name are checked.
            it.provider.type == ProviderType.OVH && it.provider.accountId == a.id &&
                !it.provider.serviceName.isNullOrBlank()
        }
        if (targets.isEmpty()) return say("No server uses this account yet.")
        checking = true
        scope.launch {
            checking = false
        }
    }

    /** True when the legacy console's OVH keys can be read. */
    fun legacyAvailable(): Boolean = try {
        platform.legacy.ovhConsoleKeys() != null
    } catch (e: Exception) { false }

    fun sshCandidates(): List<SshCandidate> = SshConfig.candidates(hosts)

    /** True when a server already uses the candidate's alias, as its SSH alias or one of its names. */
    fun alreadyAdded(c: SshCandidate): Boolean = servers.any { s ->
        s.sshAlias == c.alias || s.sshNames.any { it.name == c.alias }
    }

    /** Turns an alias like "web-box_1" into "Web Box 1". */
    fun prettyName(alias: String): String =
        alias.split('-', '_').filter { it.isNotEmpty() }.joinToString(" ") {
            // Locale.ROOT keeps the uppercasing the same in every device locale. Empty pieces are
            // dropped, so "a--b" becomes "A B".
            it.replaceFirstChar { ch -> ch.uppercase(Locale.ROOT) }
        }

    // --- imports ---

    /**
     * Add the chosen servers, link the OVH ones to the first OVH account (or to
     * a new one made from the legacy console keys), then land on the fleet.
     */
    fun importCandidates(chosen: List<SshCandidate>, withLegacyKey: Boolean) {
        var shared: ProviderAccount? = accounts.firstOrNull { it.type == ProviderType.OVH }
        if (withLegacyKey) {
            // Any failure reading the legacy keys counts as none, and the first existing OVH
            // account is used instead.
            val keys = try { platform.legacy.ovhConsoleKeys() } catch (e: Exception) { null }
            if (keys != null) {
                val account = ProviderAccount(newId(), "OVH", ProviderType.OVH, "eu")
                saveAccount(account, keys)
                shared = account
            }
        }
        for (c in chosen) {
            val preset = Seed.preset(c.alias)
            val provider = (preset?.provider ?: Provider())
                .let { p -> if (p.type == ProviderType.OVH) p.copy(accountId = shared?.id) else p }
            val server = Server(
                id = newId(),
                name = preset?.name ?: prettyName(c.alias),
                icon = preset?.icon ?: "server",
                address = c.host.address,
                user = c.host.user ?: "root",
                sshPort = c.host.sshPort,
                sshAlias = c.alias,
                unlock = c.unlock?.let { u -> Unlock(u.primary, u.address, u.sshPort, u.user ?: "root") },
                provider = provider
            )
            servers += server
        }
        settings = settings.copy(welcomeDone = true)
        save()
        screen = Screen.Home
        // Gives "Added 1 server." or "Added 3 servers."
        say("Added ${chosen.count()} server${if (chosen.size == 1) "" else "s"}.")
        refresh()
    }

    fun skipWelcome() {
        settings = settings.copy(welcomeDone = true)
        save()
    }

    fun updateSettings(s: Settings) {
        settings = s
        save()
    }

    /** Apply a change to the current settings under a lock, so concurrent
     *  partial changes don't overwrite each other. */
    private val settingsLock = Any()
    /**
     * f reads settings inside the lock, so two editSettings calls each see the other's result.
     */
    fun editSettings(f: (Settings) -> Settings) =
        synchronized(settingsLock) { updateSettings(f(settings)) }

    /** Expand/collapse a server row's details, kept in Settings. */
    fun setDetailsOpen(serverId: String, open: Boolean) {
        val s = settings
        // Drop the id first, so opening an already open row never lists it twice. An opened row
        // goes to the end of the list.
        val others = settings.detailsOpen.filter { it != serverId }
        updateSettings(s.copy(detailsOpen = others + (if (open) listOf(serverId) else emptyList())))
    }

    // The whole app's zoom, clamped to 0.8–2.0 in steps of 0.05.
    fun setZoom(z: Float) {
        // Clamp first, then snap to the nearest 0.05 by scaling by 20 and rounding: 1.234 becomes
        // 24.68, rounds to 25, and ends as 1.25. Math.rint sends exact halves to the even
        // neighbour.
        val next = Math.rint((z.coerceIn(0.8f, 2.0f) * 20).toDouble()).toFloat() / 20.0f
        // Settings are saved only when the snapped value differs, so small deltas that round back
        // to the same step cause no write.
        if (next != settings.uiScale) updateSettings(settings.copy(uiScale = next))
    }
    fun zoom(delta: Float) { setZoom(settings.uiScale + delta) }

    // --- backup ---

    fun exportTo(path: String, withSecrets: Boolean, passphrase: String) {
        try {
            // Accounts with no stored secret are left out. Without secrets the export gets null.
            val s = if (!withSecrets) null
            else accounts.mapNotNull { a -> secretGet(a.secretKey)?.let { a.secretKey to it } }.toMap()
            platform.files.write(path, Transfer.export(platform.crypto, library, s, passphrase))
            say("Saved to ${platform.files.label(path)}")
        } catch (e: Exception) {
            say("Couldn't export: ${e.message}", error = true)
        }
    }

    /** Read a backup; if it holds keys, the caller asks for its passphrase. */
    fun readExport(path: String): Transfer.Parsed? = try {
        Transfer.parse(platform.files.read(path))
    } catch (e: Exception) {
        say(e.message ?: "Couldn't read that file", error = true)
        null
    }

    fun importFrom(parsed: Transfer.Parsed, passphrase: String?) {
        try {
            // Keys are opened only when the backup holds them and a passphrase was given.
            // Otherwise the library is still merged, without keys.
            val keyMap = if (parsed.hasSecrets && !passphrase.isNullOrEmpty())
                Transfer.openSecrets(platform.crypto, parsed, passphrase!!)
            else emptyMap()
            val merged = Transfer.merge(library, parsed.file)
            // Replace the bound lists' contents with the merged library.
            servers.clear(); servers.addAll(merged.servers)
            accounts.clear(); accounts.addAll(merged.accounts)
            for ((id, value) in keyMap) secretPut(id, "Provider API keys", value)
            settings = settings.copy(welcomeDone = true)
            save(); refresh()
            val keys = if (keyMap.isNotEmpty()) " and the saved keys." else "."
            // The count comes from the backup file, not from the merged result.
            say("Imported ${parsed.file.servers.size} servers$keys")
        } catch (e: Exception) {
            say(e.message ?: "Couldn't import", error = true)
        }
    }

    enum class IntroStage { NONE, WELCOME, PERMISSIONS, APPS, LOOK }

    // Retry state: attempts so far, when, whether one is running, and whether the network is up.
    private class Redo(
        var tries: Int = 0,
        var at: Long = 0L,
        var running: Boolean = false,
        var netUp: Boolean = false
    )

    companion object {
        // True when a response body is a JSON object carrying one of ZalvoTix's known fields.
        fun looksLikeZalvoTix(body: String): Boolean = try {
            // Input that is not a JSON object, or not JSON at all, throws and yields false.
            val e = Json.parseToJsonElement(body).jsonObject
            listOf("etag", "hostedWith", "accent").any { e.containsKey(it) }
        } catch (e: Exception) { false }
    }
}
