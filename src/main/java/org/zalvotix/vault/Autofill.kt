/*
 * Turns an Android autofill request into a FillResponse, and turns a submitted form into a login
 * to save. `read` walks every visible view node once, collecting text inputs as AutofillRules
 * fields along with rendered leaf text and any values already typed. `respond` and `newLogin` both
 * start from that snapshot and ask `AutofillRules.step` which fields matter. When the model has a
 * keyring, `loginsResponse` builds datasets from matching vault logins; otherwise `unlockResponse`
 * attaches an authentication intent to the fillable ids. `saveOrAsk` writes directly when
 * unlocked, or parks the login in `pending`/`pendingAt` and opens the save screen.
 */
package org.zalvotix.vault

import android.app.PendingIntent
import android.app.assist.AssistStructure
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.service.autofill.Dataset
import android.service.autofill.FillResponse
import android.service.autofill.InlinePresentation
import android.service.autofill.SaveInfo
import android.view.View
import android.view.autofill.AutofillId
import android.view.autofill.AutofillValue
import android.widget.RemoteViews
import android.widget.Toast
import android.widget.inline.InlinePresentationSpec
import androidx.autofill.inline.UiVersions
import androidx.autofill.inline.v1.InlineSuggestionUi
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.Totp
import org.zalvotix.vault.ui.AutofillRules
import org.zalvotix.vault.ui.NewLogin
import org.zalvotix.vault.ui.SaveRules
import org.zalvotix.vault.ui.VaultModel
import org.zalvotix.vault.ui.siteGroups

/**
 * The fill service: read a screen snapshot from an AssistStructure, ask
 * [AutofillRules] what to fill, and turn the answer into a FillResponse.
 *
 *  - unlocked → usernames/passwords/TOTP matched to the app or domain + a save prompt
 *  - locked   → an authentication response; tapping it opens AutofillUnlockActivity
 */
object Autofill {

    // A login waiting to be saved until the vault is unlocked, and when it was parked.
    @Volatile var pending: NewLogin? = null
    @Volatile var pendingAt: Long = 0L

    /** A snapshot of the filling screen. */
    class Screen(
        val packageName: String,
        val webDomain: String?,
        val webScheme: String?,   // "https"/"http"
        val fields: List<AutofillRules.Field<AutofillId>>,
        val words: String,
        val values: Map<AutofillId, String> = emptyMap(),  // values already on the screen (save flow)
    )

    /**
     * Fields are collected depth-first, window by window, so their order follows the view tree;
     * the rules receive them in that order.
     */
    fun read(structure: AssistStructure): Screen {
        val fields = mutableListOf<AutofillRules.Field<AutofillId>>()
        val words = StringBuilder()
        // Non-empty values already typed into the fields (used by the save flow).
        val values = HashMap<AutofillId, String>()
        /**
         * Only the first node with a non-blank web domain sets `web` and `webScheme`; domains on
         * later nodes are ignored.
         */
        var web: String? = null
        var webScheme: String? = null

        fun walk(node: AssistStructure.ViewNode) {
            // Returning here also skips the node's children, so a hidden subtree contributes no
            // fields and no words.
            if (node.visibility != View.VISIBLE) return
            node.webDomain?.takeIf { it.isNotBlank() }?.let {
                if (web == null) {
                    web = it
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) webScheme = node.webScheme
                }
            }
            val html = node.htmlInfo
            // Attribute names are lowercased so lookups such as "maxlength" match any case; with
            // duplicate names, `associate` keeps the last value.
            val attrs = html?.attributes?.associate {
                it.first.orEmpty().lowercase() to it.second.orEmpty()
            } ?: emptyMap()

            val autofillId = node.autofillId
            // Only text-type nodes with an id become fields, and web nodes must be `<input>`;
            // anything else can only add words, and only if it is a leaf.
            if (autofillId != null && node.autofillType == View.AUTOFILL_TYPE_TEXT &&
                (html == null || html.tag.equals("input", ignoreCase = true))
            ) {
                val haystack = listOfNotNull(
                    node.hint,
                    node.idEntry,
                    node.contentDescription?.toString(),
                    attrs["name"], attrs["id"], attrs["placeholder"],
                    attrs["aria-label"], attrs["label"], attrs["title"],
                ).joinToString(" ")
                // Prefers the node's positive `maxTextLength`, then the HTML maxlength, then 0;
                // e.g. `maxTextLength` -1 with maxlength="6" gives 6, and maxlength="abc" gives 0.
                val maxLen = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                    node.maxTextLength.takeIf { it > 0 } ?: attrs["maxlength"]?.toIntOrNull() ?: 0
                else attrs["maxlength"]?.toIntOrNull() ?: 0
                node.autofillValue?.takeIf { it.isText }?.textValue?.toString()
                    ?.takeIf { it.isNotEmpty() }?.let { values[autofillId] = it }

                fields += AutofillRules.Field(
                    id = autofillId,
                    hints = node.autofillHints?.toList() ?: emptyList(),
                    htmlType = attrs["type"],
                    autocomplete = attrs["autocomplete"],
                    inputType = node.inputType,
                    words = haystack,
                    maxLength = maxLen,
                )
            } else if (node.childCount == 0 && words.length < 2000) {
                // Rendered words on the screen (not field contents), passed to the rules.
                node.text?.let { words.append(' ').append(it.toString().take(80)) }
            }
            for (i in 0 until node.childCount) walk(node.getChildAt(i))
        }

        for (w in 0 until structure.windowNodeCount) walk(structure.getWindowNodeAt(w).rootViewNode)

        /**
         * `packageName` is empty when the structure has no activity component.
         */
        return Screen(
            packageName = structure.activityComponent?.packageName.orEmpty(),
            webDomain = web,
            webScheme = webScheme,
            fields = fields,
            words = words.toString(),
            values = values,
        )
    }

    /** Build the response for this screen, or null to stay out of the way (e.g. on our own UI). */
    fun respond(
        ctx: Context,
        structure: AssistStructure,
        specs: List<InlinePresentationSpec>,
    ): FillResponse? {
        val screen = read(structure)
        // A prefix check, so any package whose name begins with this string is also left alone.
        if (screen.packageName.startsWith("org.zalvotix.vault")) return null

        val step = AutofillRules.step(screen.fields, screen.words)
        if (step is AutofillRules.Step.None) return null

        // Only the locked path uses these ids; step kinds not listed here give an empty list,
        // which makes `unlockResponse` return null.
        val fillableIds: List<AutofillId> = when (step) {
            is AutofillRules.Step.Pass -> listOfNotNull(step.user, step.pass)
            is AutofillRules.Step.User -> listOf(step.user)
            is AutofillRules.Step.Code -> step.fields
            else -> emptyList()
        }

        val model = LibreVaultApp.model
        // The keyring is read after `checkAutoLock`, so whatever that call changes decides which
        // path follows.
        if (model != null && !model.checkAutoLock()) model.freshen(15000L)
        return if (model != null && model.keyring != null) {
            loginsResponse(ctx, model, screen, step, specs)
        } else {
            unlockResponse(ctx, screen, step, fillableIds, specs)
        }
    }

    /**
     * Unlocked path: datasets for the vault logins matching the current app or domain,
     * at most 8, sorted by name.
     */
    fun loginsResponse(
        ctx: Context,
        model: VaultModel,
        screen: Screen,
        step: AutofillRules.Step<AutofillId>,
        specs: List<InlinePresentationSpec>,
    ): FillResponse? {
        val wantCode = step is AutofillRules.Step.Code
        // Logins from every server are narrowed to the app or domain, deduplicated by id (first
        // kept) and sorted by name ignoring case.
        val candidates = model.servers
            .flatMap { it.items }
            .filter { it.kind == Kind.LOGIN }
            .let { all ->
                AutofillRules.matching(
                    logins = all,
                    sites = { it.sites },
                    packageName = screen.packageName,
                    webDomain = screen.webDomain,
                    webScheme = screen.webScheme,
                    groups = model.siteGroups(),
                )
            }
            .distinctBy { it.id }
            .sortedBy { it.name.lowercase() }

        val builder = FillResponse.Builder()
        val saveInfo = saveInfo(screen, step)
        // Computed once so every TOTP item in this response uses the same time step.
        val epochSec = System.currentTimeMillis() / 1000
        var count = 0
        candidates.forEach { item ->
            if (count >= 8) return@forEach
            // For a password step, an empty secret drops the item entirely; the username pair is
            // added only if both a user field and a username exist. E.g. username "" with secret
            // "x" fills the password alone.
            val pairs: List<Pair<AutofillId, String>> = when (step) {
                is AutofillRules.Step.Pass -> listOfNotNull(
                    step.user?.takeIf { item.username.isNotEmpty() }?.let { it to item.username },
                    step.pass to item.secret
                ).takeIf { item.secret.isNotEmpty() } ?: emptyList()
                is AutofillRules.Step.User ->
                    listOf(step.user to item.username).takeIf { item.username.isNotEmpty() } ?: emptyList()
                is AutofillRules.Step.Code -> {
                    // Items whose TOTP is absent or fails to parse are skipped.
                    val code = Totp.parse(item.totp)?.code(epochSec) ?: return@forEach
                    // One field receives the whole code; several fields receive one character
                    // each. E.g. "123456" across six fields gives "1" to "6", and a seventh field
                    // gets nothing.
                    if (step.fields.size == 1) listOf(step.fields[0] to code)
                    else step.fields.mapIndexedNotNull { idx, id -> code.getOrNull(idx)?.let { id to it.toString() } }
                }
                else -> emptyList()
            }
            if (pairs.isEmpty()) return@forEach
            val line = if (wantCode) "One-time code" else item.username.ifEmpty { "Password" }
            val title = item.name.ifBlank { "Login" }
            // Passing `count` gives the n-th added dataset the n-th inline spec, clamped by
            // `spec`.
            builder.addDataset(dataset(ctx, title, line, pairs, spec(specs, count)))
            count++
        }
        saveInfo?.let { builder.setSaveInfo(it) }
        // Null only when there is nothing to fill and no save prompt to offer.
        return if (count == 0 && saveInfo == null) null else builder.build()
    }

    /** Save prompt for a password page on a site that SaveRules can map. */
    private fun saveInfo(screen: Screen, step: AutofillRules.Step<AutofillId>): SaveInfo? {
        if (step !is AutofillRules.Step.Pass) return null
        // The site is not used here; the check only decides whether a save prompt is offered at
        // all.
        SaveRules.siteFor(screen.packageName, screen.webDomain, screen.webScheme) ?: return null
        var type = SaveInfo.SAVE_DATA_TYPE_PASSWORD
        if (step.user != null) type = type or SaveInfo.SAVE_DATA_TYPE_USERNAME
        // The password field is required and the username is optional, so a save can trigger with
        // the password alone.
        val b = SaveInfo.Builder(type, arrayOf(step.pass))
        step.user?.let { b.setOptionalIds(arrayOf(it)) }
        // Saving triggers once all tracked views become invisible, not only on an explicit commit.
        return b.setFlags(SaveInfo.FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE)
            .build()
    }

    /** Distil a SaveInfo-triggering structure (FLAG_SAVE_ON_ALL_VIEWS_INVISIBLE) into a login to save. */
    fun newLogin(structure: AssistStructure): NewLogin? {
        val screen = read(structure)
        // Re-derives the same password step as the fill path, so the fields match the ones
        // `saveInfo` registered.
        val step = AutofillRules.step(screen.fields, screen.words)
        if (step !is AutofillRules.Step.Pass) return null
        val pass = screen.values[step.pass]?.takeIf { it.isNotEmpty() } ?: return null
        val domain = SaveRules.siteFor(screen.packageName, screen.webDomain, screen.webScheme) ?: return null
        // A missing user field or value yields an empty, trimmed username; the password is kept
        // exactly as typed.
        val user = step.user?.let { screen.values[it] }.orEmpty().trim()
        return NewLogin(domain, user, pass)
    }

    /**
     * Called from the save paths. Unlocked → write straight to the vault. Locked → park
     * the submission and open the save screen.
     */
    fun saveOrAsk(ctx: Context, login: NewLogin) {
        val model = LibreVaultApp.model
        if (model != null && !model.checkAutoLock()) model.freshen(15000L)
        if (model != null && model.keyring != null) {
            // A non-null result from `saveNewLogin` is shown to the user as a toast.
            model.saveNewLogin(login)?.let { toast(ctx, it) }
        } else {
            // Parked before the launch so the save screen can read it once it starts.
            pending = login
            pendingAt = System.currentTimeMillis()
            try {
                ctx.startActivity(
                    Intent(ctx, SaveLoginActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            } catch (e: Exception) {
                pending = null  // launch blocked → don't leave a stale parked login behind
                toast(ctx, "Unlock LibreVault to save this login")
            }
        }
    }

    fun toast(ctx: Context, text: String) {
        // Posting to the main looper lets callers on other threads show a toast.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(ctx, text, Toast.LENGTH_LONG).show()
        }
    }

    /** Locked path: one row that starts the authentication flow; the fields stay protected until then. */
    private fun unlockResponse(
        ctx: Context,
        screen: Screen,
        step: AutofillRules.Step<AutofillId>,
        ids: List<AutofillId>,
        specs: List<InlinePresentationSpec>,
    ): FillResponse? {
        // With no field to attach authentication to, no response is sent.
        if (ids.isEmpty()) return null
        // `FLAG_CANCEL_CURRENT` replaces an earlier intent with request code 1001; mutable so the
        // framework can add its extras when it starts the unlock activity.
        val intent = PendingIntent.getActivity(
            ctx,
            1001,
            Intent(ctx, AutofillUnlockActivity::class.java),
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE
        )
        val title = "Unlock LibreVault"
        val line = "To fill your login"
        val views = row(ctx, title, line)
        val response = FillResponse.Builder()
        // The save prompt is attached while locked as well, so a submission can still reach
        // `saveOrAsk`.
        saveInfo(screen, step)?.let { response.setSaveInfo(it) }
        val presentation = inlinePresentation(ctx, title, line, spec(specs, 0))
        // Every fillable field carries the unlock prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && presentation != null) {
            response.setAuthentication(ids.toTypedArray(), intent.intentSender, views, presentation)
        } else {
            response.setAuthentication(ids.toTypedArray(), intent.intentSender, views)
        }
        return response.build()
    }

    private fun dataset(
        ctx: Context,
        title: String,
        line: String,
        pairs: List<Pair<AutofillId, String>>,
        spec: InlinePresentationSpec?,
    ): Dataset {
        // The same menu row is used for the dataset and for each value it sets.
        val presentation = row(ctx, title, line)
        val inline = inlinePresentation(ctx, title, line, spec)
        val b = Dataset.Builder(presentation)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && inline != null) b.setInlinePresentation(inline)
        for ((id, value) in pairs) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && inline != null) {
                b.setValue(id, AutofillValue.forText(value), presentation, inline)
            } else {
                b.setValue(id, AutofillValue.forText(value), presentation)
            }
        }
        return b.build()
    }

    private fun row(ctx: Context, title: String, line: String): RemoteViews =
        RemoteViews(ctx.packageName, R.layout.autofill_item).apply {
            setTextViewText(R.id.autofill_title, title)
            setTextViewText(R.id.autofill_line, line)
        }

    /**
     * Out-of-range indexes reuse the last spec; e.g. three specs and index 5 give `specs[2]`, and
     * an empty list gives null.
     */
    private fun spec(specs: List<InlinePresentationSpec>, index: Int): InlinePresentationSpec? =
        if (specs.isEmpty()) null else specs[index.coerceAtMost(specs.size - 1)]

    /** Keyboard-strip presentation, when the IME advertised one and its style speaks our UI type. */
    private fun inlinePresentation(
        ctx: Context,
        title: String,
        line: String,
        spec: InlinePresentationSpec?,
    ): InlinePresentation? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || spec == null) return null
        return try {
            // Any failure, or a style without the v1 UI version, returns null, so the dataset
            // shows only its dropdown row.
            if (!UiVersions.getVersions(spec.style).contains("androidx.autofill.inline.ui.version:v1")) return null
            // The attribution intent opens MainActivity under request code 1002.
            val content = InlineSuggestionUi.newContentBuilder(
                PendingIntent.getActivity(ctx, 1002, Intent(ctx, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
            )
                .setTitle(title)
                .setSubtitle(line)
                .setStartIcon(Icon.createWithResource(ctx, R.mipmap.ic_launcher))
                .build()
            // The final `false` leaves the suggestion unpinned.
            InlinePresentation(content.getSlice(), spec, false)
        } catch (e: Exception) {
            null
        }
    }
}
