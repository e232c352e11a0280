// Stand-in for Backblaze B2's API (api.backblazeb2.com/b2api/v3), which this host can't reach: only
// b2_authorize_account, the call the app's key check makes, answered for the application keys kept
// in memory (HTTP Basic with the key id and the key).
package stubs.companies

import java.util.Base64
import stubs.companies.Hosting.obj

class Backblaze : Company {
    override val id = "backblaze-b2"

    /** An application key: its id, the key itself, and the one bucket it is limited to, if any. */
    class Key(val id: String, val key: String, val bucket: String?)

    val keys = ArrayList<Key>()
    private val account = Hosting.secret(12).lowercase()

    fun key(bucket: String? = null): Key = Key("005" + account + Hosting.next(), "K005" + Hosting.secret(27), bucket).also { keys += it }

    override fun starter() = key().let { "key ID ${it.id}, application key ${it.key}" }

    override fun handle(call: Call) {
        if (!Hosting.Route(call.method, call.path).on("GET", "/b2api/v3/b2_authorize_account")) return
        val basic = call.header("Authorization")?.takeIf { it.startsWith("Basic ") }
            ?.let { runCatching { String(Base64.getDecoder().decode(it.removePrefix("Basic "))) }.getOrNull() }
        val k = keys.firstOrNull { "${it.id}:${it.key}" == basic }
            ?: return call.answer(401, obj("code" to "unauthorized", "message" to "", "status" to 401))
        val base = "http://${call.header("Host")}/$id"
        call.answer(200, obj("accountId" to account, "authorizationToken" to "4_" + Hosting.secret(60),
            "apiInfo" to obj("storageApi" to obj("apiUrl" to base, "downloadUrl" to base, "bucketName" to k.bucket,
                "bucketId" to k.bucket?.let { Hosting.secret(24).lowercase() }, "capabilities" to listOf("listBuckets", "readFiles", "writeFiles"),
                "absoluteMinimumPartSize" to 5_000_000, "recommendedPartSize" to 100_000_000, "s3ApiUrl" to base))))
    }
}
