package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import org.zalvotix.admin.alphavps.SessionPage
import org.zalvotix.admin.model.appJson

/**
 * The in-page half of the login: [start] posts the first factor from inside
 * the page (same origin, so the session cookie lands in the page's store) and
 * leaves the result in one short global instead of the JS return value;
 * [READ] takes it back out and [parse] reads it. Strings only in and out of
 * the page.
 */
object SsoScript {

    /** Read-and-clear in a single expression: the reply is handed over exactly
     *  once, and `''` keeps the poll alive. */
    const val READ = "(function(){var v=window.__lpSso;if(v){window.__lpSso=null}return v||''})()"

    /**
     * Returns 'wrong' when the page is not on origin o, 'err' if building the request throws, and
     * 'sent' otherwise. The slot is cleared first so a reply left by an earlier call is never read
     * as this one's. The body is cut to 400 chars, and a network failure is stored as status 0.
     */
    fun start(
        origin: String,
        user: String,
        password: String,
        target: String?,
    ): String =
        "(function(o,u,p,t){try{" +
            "if(location.origin!==o)return 'wrong';" +
            "window.__lpSso=null;" +
            "var b={username:u,password:p,keepMeLoggedIn:true};" +
            "if(t){b.targetURL=t;b.requestMethod='GET'}" +
            "fetch('/api/firstfactor',{method:'POST',credentials:'same-origin'," +
            "headers:{'Content-Type':'application/json','Accept':'application/json'}," +
            "body:JSON.stringify(b)})" +
            ".then(function(r){return r.text().then(function(x)" +
            "{window.__lpSso=JSON.stringify({s:r.status,b:x.slice(0,400)})})})" +
            ".catch(function(){window.__lpSso=JSON.stringify({s:0,b:''})});" +
            "return 'sent'" +
            "}catch(e){return 'err'}})(" +
            "${lit(origin)},${lit(user)},${lit(password)},${target?.let(::lit) ?: "null"})"

    /**
     * How [parse] sorts one first-factor reply from the page.
     */
    sealed interface Reply {
        /** Logged in, no second factor asked for. */
        object Ok : Reply
        /** A second factor stands between this login and the session. */
        object Second : Reply
        /**
         * Status 401.
         */
        object Refused : Reply
        /**
         * Status 403 or 429.
         */
        object Stop : Reply
        object Other : Reply
    }

    /** Anything that is not JSON of ours, or has no numeric status, is [Reply.Other]. */
    fun parse(raw: String?): Reply {
        // A page result that cannot be unwrapped counts as no reply of ours.
        val text = SessionPage.unwrap(raw) ?: return Reply.Other
        val o = runCatching { appJson.parseToJsonElement(text) as? JsonObject }.getOrNull() ?: return Reply.Other
        // This covers the status 0 that the page writes on a network failure.
        val status = (o["s"] as? JsonPrimitive)?.intOrNull ?: return Reply.Other
        // A missing or null body reads as "", so a bare 200 counts as [Reply.Ok].
        val body = (o["b"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        return when (status) {
            // A 200 may still ask for a second factor; the body tells.
            200 -> if (SECOND.containsMatchIn(body)) Reply.Second else Reply.Ok
            401 -> Reply.Refused
            403, 429 -> Reply.Stop
            else -> Reply.Other
        }
    }

    /**
     * Matched anywhere in the first 400 chars of the body. `.?` also takes forms like
     * "second_factor", "secondFactor" and "one-time".
     */
    private val SECOND = Regex("second.?factor|2fa|totp|webauthn|duo|one.?time", RegexOption.IGNORE_CASE)

    /** A Kotlin string as a JS string literal. */
    private fun lit(s: String): String = buildString {
        append('"')
        for (c in s) when {
            // Quotes and backslashes are escaped before anything else so they cannot end the
            // literal early.
            c == '"' -> append("\\\"")
            c == '\\' -> append("\\\\")
            c == '<' -> append("\\u003c") // no `</script>` shapes in the literal
            c == '\u2028' || c == '\u2029' -> append("\\u%04x".format(c.code))
            c < ' ' -> append("\\u%04x".format(c.code))
            else -> append(c)
        }
        append('"')
    }
}
