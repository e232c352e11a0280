/*
 * Renders the add-and-edit form for an OVH provider account and turns its input into a
 * ProviderAccount, plus an optional key trio, handed to the Controller. Local Compose state holds
 * the name, the endpoint and the three pasted codes. save() validates them, writes through
 * c.saveAccount, then clears the codes and remembers the saved account. The Check button calls
 * save() first and gives the result to c.checkAccount, and the per-server results are read back
 * from c.checkResults. Removal goes through a confirm dialog before c.deleteAccount runs and the
 * screen moves to provider settings.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.OvhKeys
import org.zalvotix.admin.model.ProviderAccount
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.ovh.Ovh

/**
 * An OVH provider account: a key trio plus the regional endpoint.
 * The same screen is reused for adding and for editing.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccountScreen(c: Controller, existing: ProviderAccount?) {
    // The name starts from the opened account, or from "OVH" for a new one.
    var name by remember { mutableStateOf(existing?.name ?: "OVH") }
    // Regional endpoint code.
    var endpoint by remember { mutableStateOf(existing?.endpoint ?: "eu") }

    // The three code fields always start empty, even when editing, because stored keys are never
    // loaded back into them; hasKeys reports whether saved keys exist.
    var appKey by remember { mutableStateOf("") }
    var appSecret by remember { mutableStateOf("") }
    var consumerKey by remember { mutableStateOf("") }
    // This is null for a new account until its first save; after that, each save reuses the id, so
    // repeated saves update one record instead of calling newId again.
    var accountId by remember { mutableStateOf(existing?.id) }
    // The account as last saved from this screen, or as opened.
    var savedAccount by remember { mutableStateOf(existing) }
    val clipboard = LocalClipboardManager.current
    // This is recomputed on every recomposition from savedAccount, so it turns true right after a
    // first save that stored keys.
    val hasKeys = savedAccount?.let { c.keysOf(it) } != null

    // Returns null after showing an error through c.say(..., true) when validation fails, so
    // callers treat null as "nothing saved".
    fun save(): ProviderAccount? {
        if (name.isBlank()) { c.say("Give the account a name.", true); return null }
        // entering is true if any of the three codes is typed. With all blank and keys already
        // stored, only the name and endpoint are saved. With one or two filled, the user is asked
        // for all three. With all blank on a new account, the save is refused.
        val entering = appKey.isNotBlank() || appSecret.isNotBlank() || consumerKey.isNotBlank()
        if (entering && (appKey.isBlank() || appSecret.isBlank() || consumerKey.isBlank())) {
            c.say("Paste all three codes.", true); return null
        }
        // hasKeys is read from the state before this save, so a keyless account can't be saved
        // until codes are pasted.
        if (!entering && !hasKeys) { c.say("Paste the three codes first.", true); return null }

        val provider = ProviderAccount(
            id = accountId ?: newId(),
            name = name.trim(), type = ProviderType.OVH, endpoint = endpoint,
        )
        // The codes are trimmed before storing; null is passed when nothing was typed.
        c.saveAccount(provider, if (entering) OvhKeys(appKey.trim(), appSecret.trim(), consumerKey.trim()) else null)
        // Keep editing the same account so pasted keys can be re-checked without a second save.
        accountId = provider.id; savedAccount = provider; appKey = ""; appSecret = ""; consumerKey = ""
        // The returned account is what Check passes on to c.checkAccount.
        return provider
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Page {
            // The title shows the name as opened, not the name being edited.
            Header(existing?.name ?: "Add an OVH account", "One account serves all your OVH servers", { c.goBack() })

            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                IntroCard(LpIcons.key, "An account lets this app ask your hosting company for things, such as a fresh console link. The key is kept in LibreVault.")

                LpCard(Modifier, true) {
                    CardTitle(LpIcons.key, "Make a key on OVH", "Three steps, about a minute")
                    VSpace(12)

                    Step("1", "Delete the old key first", "If you made one before, remove it so the list stays tidy.") {
                        // Both links are built from the currently selected endpoint, so the region
                        // chip should be chosen before opening them.
                        ActionChip("OVH API keys", LpIcons.external) { c.openUrl(Ovh.apiKeysUrl(endpoint), false) }
                    }
                    VSpace(10)

                    Step("2", "Open OVH's key page and fill it in exactly like this", null) {
                        ActionChip("Open createToken", LpIcons.external) { c.openUrl(Ovh.createTokenUrl(endpoint), false) }
                    }
                    VSpace(8)

                    // The values to enter on OVH's key page; the only right is POST /vps/*/getConsoleUrl.
                    InsetPanel {
                        Field("Name", "ZalvoTix")
                        Field("Description", "Opens the KVM console from my PC")
                        Field("Validity", "Unlimited")
                        // The displayed value includes the POST method, but Copy puts only the
                        // path on the clipboard.
                        Field("Rights", "POST  /vps/*/getConsoleUrl",
                            onCopy = { clipboard.setText(AnnotatedString("/vps/*/getConsoleUrl")); c.say("Copied the path.") })
                        Field("Restricted IPs", "Leave empty")
                    }
                    VSpace(10)

                    Step("3", "Press Create, then paste the three codes below", null) {}
                }

                LpCard {
                    CardTitle(LpIcons.cloud, "The account")
                    VSpace(12)
                    // Typed names are cut to 40 characters.
                    LpField("Name", name, { name = it.take(40) })
                    VSpace(10)

                    FlowRow(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.Top,
                        maxItemsInEachRow = Int.MAX_VALUE,
                    ) {
                        // There is one chip per code in Ovh.endpoints; the label is uppercased,
                        // but endpoint keeps the code exactly as listed.
                        Ovh.endpoints.forEach { code ->
                            ChoiceChip(code.uppercase(), LpIcons.globe, endpoint == code, { endpoint = code })
                        }
                    }
                    VSpace(12)

                    // Only a hint is shown here; the stored codes themselves are never displayed.
                    if (hasKeys) {
                        NoteLine("Codes are saved in your secret store. Paste new ones only to replace them.", Lp.green, LpIcons.checkCircle)
                        VSpace(10)
                    }
                    LpField("Application key", appKey, { appKey = it }, secret = true, hint = "16 characters")
                    VSpace(10)
                    LpField("Application secret", appSecret, { appSecret = it }, secret = true, hint = "32 characters")
                    VSpace(10)
                    LpField("Consumer key", consumerKey, { consumerKey = it }, secret = true, hint = "32 characters")
                    VSpace(14)

                    // "Saved." appears only when save returned an account; on failure, save has
                    // already shown its own message.
                    PillButton("Save", LpIcons.check, { val s = save(); if (s != null) c.say("Saved.") }, Modifier.fillMaxWidth(), PillStyle.FILLED)
                    VSpace(8)
                    PillButton(if (c.checking) "Checking…" else "Check", LpIcons.activity, {
                        // Check saves first. If validation fails, it falls back to the account as
                        // last saved or opened. For a new, unsaved account it does nothing.
                        c.checkAccount(save() ?: savedAccount ?: return@PillButton)
                    }, Modifier.fillMaxWidth(), PillStyle.OUTLINED, loading = c.checking)

                    // Results are listed in c.servers order, and servers with no entry in
                    // checkResults are skipped. Only the exact value "OK" gets the green check;
                    // any other value is shown as the warning text in red.
                    if (c.checkResults.isNotEmpty()) {
                        VSpace(12)
                        InsetPanel {
                            c.servers.forEach { s ->
                                c.checkResults[s.id]?.let { v ->
                                    val ok = v == "OK"
                                    IconRow(if (ok) LpIcons.checkCircle else LpIcons.warn, if (ok) Lp.green else Lp.red, "$v  ${s.name}")
                                }
                            }
                        }
                    }
                }

                // Removal is a separate, deliberate pill. It deletes the key trio from the secret
                // store — the servers keep their OVH metadata but can no longer open the console.
                if (existing != null) {
                    // The confirm flag only controls whether the dialog is visible; the dismiss
                    // path clears it without deleting anything.
                    var confirm by remember { mutableStateOf(false) }
                    PillButton("Remove this account", LpIcons.trash, { confirm = true }, Modifier.fillMaxWidth(), PillStyle.DANGER)
                    // On confirm, the flag is cleared, then the account as originally opened is
                    // deleted, and finally the screen moves to the providers section of settings.
                    if (confirm) ConfirmDialog(
                        title = "Remove ${existing.name}?",
                        message = "The saved codes are deleted from the secret store. Servers keep their OVH details but can't open the console until you add a key.",
                        confirmLabel = "Remove",
                        onConfirm = { confirm = false; c.deleteAccount(existing); c.openSettings("providers") },
                        onDismiss = { confirm = false },
                    )
                }
            }
        }
    }
}

/** One numbered step — a number, a title, optional copy, and an action. */
@Composable
private fun Step(
    number: String,
    title: String,
    copy: String?,
    action: @Composable () -> Unit,
) {
    // The number sits in a fixed 22dp column, so the titles of all steps line up.
    Row(verticalAlignment = Alignment.Top) {
        Text(number, Modifier.width(22.dp), color = Lp.cyan, fontSize = 15.sp)
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (copy != null) Text(copy, style = MaterialTheme.typography.bodySmall)
            VSpace(6)
            // The action always follows the title, or the copy when there is one, after a 6-unit
            // gap; step 3 passes an empty action.
            action()
        }
    }
}

/** One line of the value list, with an optional copy button. */
@Composable
private fun Field(label: String, value: String, onCopy: (() -> Unit)? = null) {
    // The label sits above the value; the value takes the remaining width, so a Copy chip, when
    // present, stays at the right edge.
    Column(Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(value, Modifier.weight(1f).padding(end = 8.dp), style = MaterialTheme.typography.bodyMedium.copy(color = Lp.ink))
            if (onCopy != null) ActionChip("Copy", LpIcons.copy, onCopy)
        }
    }
}
