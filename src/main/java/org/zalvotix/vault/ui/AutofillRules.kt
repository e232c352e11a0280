package org.zalvotix.vault.ui

/**
 * Autofill decision logic: which fields on a screen to fill or save, and which
 * saved logins match the foreground app or site.
 *
 * It reads the evidence a field carries: autofill hints, autocomplete tokens,
 * HTML types, input types, and whatever words sit next to it. It keeps these
 * out of credential filling:
 *
 *  - One-time codes, which are reported as a code step instead.
 *  - Search boxes, which can match the username pattern.
 *  - CAPTCHAs and similar challenge answers.
 *
 * Everything here is pure and has no android.view or android.graphics
 * references, so it runs on a plain JVM.
 */
object AutofillRules {
    /** Input-class bits. Mirrors android.text.InputType; importing that would drag the framework in. */
    private const val CLASS_MASK = 0xF
    private const val CLASS_TEXT = 0x1
    private const val CLASS_NUMBER = 0x2

    /** Input-type variation bits, mirrored here so this file stays framework-free. */
    private const val VAR_MASK = 0xFF0

    /** A typed `Field` carrying the caller's node id plus everything the rules read. */
    class Field<T>(
        val id: T,
        /** AUTOFILL_HINT_* values, any order. */
        val hints: List<String> = emptyList(),
        /** HTML `type`. Covers fields that carry no input type of their own. */
        val htmlType: String? = null,
        /** HTML `autocomplete` token(s). Pages rename fields freely; the token doesn't. */
        val autocomplete: String? = null,
        /** Android input-class bits: TEXT / NUMBER / EMAIL / PASSWORD, plus variations. */
        val inputType: Int = 0,
        /** Nearby visible text and the element's own name/id/class/placeholder, one blob. */
        val words: String = "",
        /** HTML maxlength. 0 = unlimited or unknown. */
        val maxLength: Int = 0,
    )

    /** Result of [step]. */
    sealed interface Step<out T> {
        /** Nothing trustworthy to fill or save. */
        object None : Step<Nothing>
        /** Second leg of a split login: only the username is visible. */
        class User<T>(val user: T) : Step<T>
        /** Standard login page. [user] is null for a password-only step. */
        class Pass<T>(val pass: T, val user: T?) : Step<T>
        /** 2FA / OTP entry. */
        class Code<T>(val fields: List<T>) : Step<T>
    }

    /**
     * HTML types that never hold a credential. [step] drops them before any rule runs, and
     * [skipped] rejects them whatever their words say.
     */
    private val SKIP = setOf(
        "hidden", "submit", "reset", "button", "image", "file", "search", "url",
        "date", "time", "datetime", "datetime-local", "week", "month",
        "color", "range", "checkbox", "radio", "select",
    )

    /**
     * Null becomes "", so callers can match text without null checks.
     */
    private fun low(s: String?) = (s ?: "").lowercase()

    /** Lowercase a label and drop whitespace/separators, so "payment_card.number" == "Payment card number". */
    private fun norm(s: String?): String =
        low(s).replace(Regex("[\\s_\\-]"), "")

    /**
     * [hint] needs an exact, case-insensitive match. [hintHas] looks for a substring of the
     * normalized hint, so "one_time_code" hits "onetimecode". Its needle must already be lowercase
     * with no separators.
     */
    private fun <T> Field<T>.hint(h: String) = hints.any { it.equals(h, true) }
    private fun <T> Field<T>.hintHas(h: String) = hints.any { norm(it).contains(h) }
    private fun <T> Field<T>.ac(): String = low(autocomplete)

    /**
     * Every signal a rule may read, for pattern matching: the element's own
     * attributes ([words]) plus the page's standard field-meaning tokens
     * ([hints] and [autocomplete]).
     */
    private fun <T> Field<T>.all(): String =
        "$words ${hints.joinToString(" ")} ${autocomplete ?: ""}".lowercase()

    // Whether a field takes typed input, from its HTML type or else its input class.
    private fun <T> texty(f: Field<T>): Boolean {
        val t = low(f.htmlType)
        // A non-empty HTML type decides alone. Any type outside this set is false, whatever the
        // input type says.
        if (t.isNotEmpty()) return t in setOf("text", "email", "tel", "number", "password")
        val cls = f.inputType and CLASS_MASK
        // Input type 0 means no class was reported, and that counts as typed input.
        return f.inputType == 0 || cls == CLASS_TEXT || cls == CLASS_NUMBER || cls == 3
    }

    /** Fields that must never be filled. */
    private fun <T> skipped(f: Field<T>): Boolean {
        if (low(f.htmlType) in SKIP) return true
        // `passTyped` so a real password is never wrongly skipped.
        if (norm(f.words).contains(Regex("captcha|findanything|forgot|search|query|coupon|promo|voucher|zip|postal|country")) && !passTyped(f)) return true
        return false
    }

    // Looks like a password box from the declared type: HTML password, or Android
    // text-password / visible-password / web-password / number-password variations.
    private fun <T> passTyped(f: Field<T>): Boolean {
        if (low(f.htmlType) == "password") return true
        val v = f.inputType and VAR_MASK
        val c = f.inputType and CLASS_MASK
        // Example: 0x81 gives class 0x1 and variation 0x80 (128), a text password.
        return (c == CLASS_TEXT && (v == 128 || v == 144 || v == 224)) ||
               (c == CLASS_NUMBER && v == 16)
    }

    // Looks like email capture from the declared type: HTML email, or Android text
    // email / web-email variations.
    private fun <T> emailTyped(f: Field<T>): Boolean {
        if (low(f.htmlType) == "email") return true
        val v = f.inputType and VAR_MASK
        // Example: 0x21 gives class 0x1 and variation 0x20 (32).
        return (f.inputType and CLASS_MASK) == CLASS_TEXT && (v == 32 || v == 208)
    }

    /**
     * A TOTP / 2FA / OTP code box, at several confidence levels.
     *
     * - [totpStrong]: a one-time-code autocomplete token or an OTP hint.
     * - [totpStrict]: a code-*specific* token anywhere in [all].
     * [totpLoose] adds a bare `code`/`pin`/`sms`/`token` word, which [codey] only
     * accepts when the field doesn't also read like a username.
     */
    fun <T> totpStrong(f: Field<T>): Boolean =
        f.ac().contains("one-time-code") ||
        f.hintHas("otp") || f.hintHas("onetimecode") || f.hintHas("2fa")

    fun <T> totpStrict(f: Field<T>): Boolean {
        val lab = f.all(); val n = norm(lab)
        // Exclusions run first, so "backup code" or "recovery code" never counts, even when a code
        // phrase also appears.
        if (n.contains(Regex("backup|recovery|zip|postal|promo|coupon|voucher|country|captcha"))) return false
        // This matches the normalized text, so "verification code" and "verification_code" both
        // hit.
        if (n.contains(Regex("2facode|approvalscode|mfacode|onetimecode|onetimepassword|otccode|otpcode|secondfactor|securitycode|totp|twofa|twofactor|verificationcode|otcconfirmation|authenticator|einmalcode|bestatigungscode|codedeverification"))) return true
        // whole-word otc/otp/2fa/mfa, so they don't hit inside longer words
        return lab.contains(Regex("(^|[^a-z0-9])(otc|otp|2fa|mfa)([^a-z0-9]|$)"))
    }
    private fun <T> totpLoose(f: Field<T>): Boolean {
        val lab = f.all()
        if (norm(lab).contains(Regex("backup|recovery|zip|postal|promo|coupon|voucher|country|captcha"))) return false
        // Whole-word match on the raw text: "enter pin" hits, but "spinner" does not.
        return lab.contains(Regex("(^|[^a-z0-9])(code|pin|sms|token)([^a-z0-9]|$)"))
    }
    /**
     * A loose word alone is too weak. "account pin" also reads like a username, so it is not a
     * code.
     */
    fun <T> codey(f: Field<T>): Boolean = totpStrong(f) || totpStrict(f) || (totpLoose(f) && !usery(f))

    /** Reads like a username or email—a fill must land in a real credential field. */
    fun <T> usery(f: Field<T>): Boolean {
        // Hints and autocomplete tokens decide before any label text is read.
        if (f.hint("username") || f.hint("emailAddress") ||
            f.ac().contains(Regex("\\b(username|email|webauthn)\\b"))) return true
        if (emailTyped(f)) return true
        val lab = norm(f.all())
        // Signup-style labels are excluded before the broad match, which would otherwise accept
        // them through "email" or "user". This is only reached when no hint, token or email type
        // matched.
        if (lab.contains(Regex("newemail|neueemail|confirmemail|repeatemail|newusername"))) return false
        // This is a substring match, so phone and mobile number logins also count as usernames.
        return lab.contains(Regex("username|userid|user|login|email|mail|account|identifier|customerid|customernumber|benutzer|kennung|identifiant|utilisateur|usuario|correo|nutzer|phone|mobile|telefon"))
    }

    /** A password we should fill or capture—never an OTP, search, or hint field. */
    fun <T> passy(f: Field<T>): Boolean {
        // A declared type, hint or token wins outright, so a typed password box is never rejected
        // as a code.
        if (passTyped(f) || f.hint("password") ||
            f.ac().contains(Regex("current-password|new-password"))) return true
        // Label evidence only counts on fields that take typed input.
        if (!texty(f)) return false
        // Only the element's own words are read here, not its hints or autocomplete tokens.
        val raw = norm(f.words)
        if (!raw.contains(Regex("password|passwd|passwort|kennwort|motdepasse|contrasena|wachtwoord"))) return false
        if (raw.contains(Regex("hint|captcha|forgot|findanything"))) return false
        // A label like "password or OTP" still yields to the code classification.
        return !codey(f)
    }

    /** A new/confirm password field—signup or change, capture as a new account rather than overwriting. */
    fun <T> newy(f: Field<T>): Boolean {
        // Hints are normalized before matching, so "new_password" counts.
        if (f.ac().contains("new-password") || f.hintHas("newpassword") || f.hintHas("newusername")) return true
        return norm(f.all()).contains(Regex("newpassword|confirmpassword|confirmyourpassword|repeatpassword|retypepassword|passwordconfirm|passwordagain|reenterpassword|createpassword|createapassword|createaccount|createanaccount|registration|register|newuser|neuespasswort|passwortbestatigen|passwortwiederholen|pwdcheck|nouveaumotdepasse|confirmerlemotdepasse"))
    }

    // Screen heading words, used by [step] to tell a login screen from a signup
    // or newsletter screen.
    fun loginWords(w: String) = w.lowercase().contains(
        Regex("sign.?in|log.?in|log.?on|anmelden|connexion|se connecter|iniciar sesi|accedi|inloggen"))
    fun signupWords(w: String) = w.lowercase().contains(
        Regex("sign.?up|register|registration|create (an |your )?account|join |get started|regist|inscri|konto erstellen"))
    /**
     * [step] also applies this to a single field's text, to reject a newsletter box.
     */
    fun newsWords(w: String) = w.lowercase().contains(Regex("newsletter|mailing.?list|subscri"))

    /**
     * Classify a screen's fields into one autofill step. Fields carry everything the
     * rules read ([Field]); [screenWords] is the screen-level text.
     */
    fun <T> step(fields: List<Field<T>>, screenWords: String = ""): Step<T> {
        // Filtering keeps the order. Positions are still looked up in the full [fields] list.
        val inputs = fields.filter { low(it.htmlType) !in SKIP }
        val passes = inputs.filter { passy(it) }
        // Several password fields mean signup or a password change; do nothing.
        if (passes.size > 1) return Step.None
        // Real text inputs, but not password-kind and not search/captcha fields.
        val texts = inputs.filter { texty(it) && !passy(it) && !skipped(it) }
        // Signup or newsletter wording without any login wording.
        val signup = (signupWords(screenWords) || newsWords(screenWords)) && !loginWords(screenWords)

        if (passes.size == 1) {
            val pass = passes[0]
            // New/confirm password or a signup screen: never fill.
            if (newy(pass) || signup) return Step.None
            // A new/confirm field earlier on the page makes it account creation
            // even with no "sign up" copy.
            val before = texts.filter { fields.indexOf(it) < fields.indexOf(pass) && !codey(it) }
            if (before.any { newy(it) }) return Step.None
            // A credential form has at most a username (re-typed OR split into a
            // first+last-name pair) and a password, so more than 2 text fields
            // before the password only pass with login wording on the screen.
            if (before.size > 2 && !loginWords(screenWords)) return Step.None
            // Prefer the last username-like field, else the last field before the password.
            return Step.Pass(pass.id, (before.lastOrNull { usery(it) } ?: before.lastOrNull())?.id)
        }

        // Per-character OTP: several single-digit boxes and nothing else is a code,
        // never a username.
        val perChar = texts.filter { it.maxLength == 1 }
        // Example: 6 one-character boxes plus one other field gives 6 >= 7 - 1, so it is a code.
        // Nine boxes never count.
        if (perChar.size in 4..8 && perChar.size >= texts.size - 1) {
            return Step.Code(perChar.map { it.id })
        }
        // TOTP. Confidence tiers, all gated to a lone code field next to ≤1 other
        // field:
        //  1. a strong hint (otp/one-time-code) needs no further evidence;
        //  2. otherwise [codey]: a strict code label, or a loose `code`/`pin`/`sms`
        //     on a field that doesn't read like a username.
        val strict = texts.filter { totpStrong(it) }
        // The strong tier runs first, so a field with an OTP hint wins even when another field
        // also reads as a loose code.
        if (strict.size == 1 && texts.size <= 2) return Step.Code(listOf(strict[0].id))
        val ml = texts.filter { codey(it) }   // codey = strict phrase, or loose + not username-like
        if (ml.size == 1 && texts.size <= 2) return Step.Code(listOf(ml[0].id))

        // A visible username for the split-password flow—tightened so code and
        // new-account fields can't pose as one.
        val loginLike = texts.filter {
            // A field that also reads as a strong or strict code, or as a new account, is never
            // offered as the username.
            usery(it) && !totpStrong(it) && !totpStrict(it) && !newy(it)
        }
        // A lone username among ≤2 text fields, not on a signup screen and not a newsletter box.
        if (loginLike.size == 1 && texts.size <= 2 &&
            !signup && !newsWords(loginLike[0].all())) return Step.User(loginLike[0].id)
        return Step.None
    }

    /**
     * Which [logins] match the foreground app or domain, so no credential is ever
     * offered from an unrelated site (a phishing guard). [sites] pulls the saved
     * site URLs.
     */
    fun <L> matching(
        logins: List<L>,
        sites: (L) -> List<String>,
        packageName: String,
        webDomain: String?,
        /** Scheme the page actually runs on. An HTTPS login is never offered on plain HTTP. */
        webScheme: String?,
        groups: List<Set<String>> = SiteGroups.DEFAULT,
    ): List<L> {
        // When a web domain is present, the package name is ignored.
        webDomain?.let {
            // A null scheme is not blocked. Only a known scheme other than https returns nothing.
            if (webScheme != null && !webScheme.equals("https", true)) return emptyList()
            // The page domain is compared in its https form, trimmed and lowercased.
            val canon = "https://${it.trim().lowercase()}"
            // Matched through SiteGroups.matchesAny with the given groups.
            return logins.filter { SiteGroups.matchesAny(canon, sites(it), emptySet(), groups) }
        }
        if (packageName.isBlank()) return emptyList()
        val app = "androidapp://$packageName".lowercase()
        return logins.filter { l -> sites(l).any { it.trim().lowercase().removeSuffix("/") == app } }
    }
}
