package org.zalvotix.admin.app

// Step of Wizard.fetchScript: downloads the script and its signature; null unless both succeed.
internal class FetchScriptDownload(
    val _wiz: Wizard,
) {
    suspend operator fun invoke(): Pair<kotlin.String, kotlin.String>? {
        val s = _wiz.p.http.getLarge("https://downloads.example/server/encrypt_server.sh")
        val m = _wiz.p.http.getLarge("https://downloads.example/server/encrypt_server.sh.minisig")
        // Both requests always run in order; any status but exactly 200, even another 2xx, gives
        // null.
        return if (s.code == 200 && m.code == 200) s.body to m.body else null
    }
}
