package org.zalvotix.vault

import android.content.Context
import android.net.Uri
import org.zalvotix.admin.platform.AndroidFacts
import org.zalvotix.admin.vpn.VaultLinkRequest
import org.zalvotix.admin.vpn.VaultLinkWire
import org.zalvotix.admin.vpn.VpnControl
import org.zalvotix.admin.vpn.WhereReply
import org.zalvotix.vault.ui.LinkCalls
import org.zalvotix.vault.ui.PlaceSource

/**
 * Asks the VPN app's control provider where a server is. The provider
 * must belong to the VPN package and that package must be signed with
 * the VPN certificate before anything is sent.
 */
class AndroidVpnPlaces(private val ctx: Context) : PlaceSource {
    override fun where(serverId: String): WhereReply? {
        val pkg = VpnControl.VPN_PKG
        val cert = VpnControl.VPN_CERT.lowercase()
        // With no VPN package or certificate set, nothing is resolved or sent.
        if (pkg.isBlank() || cert.isBlank()) return null
        val authority = "$pkg.control"
        val provider = try {
            // A lookup that throws is treated like a missing provider.
            ctx.packageManager.resolveContentProvider(authority, 0)?.packageName
        } catch (e: Exception) { null } ?: return null
        // One certificate matching the pin, ignoring case, is enough.
        val hasAuth = provider == pkg && AndroidFacts(ctx).certsOf(provider)
            .any { it.lowercase() == cert }
        if (!hasAuth) return null
        val request = VaultLinkWire.request(VaultLinkRequest(serverId = serverId))
        // The call is bounded by a fixed 8000L ceiling given to LinkCalls.outgoing, with no
        // per-method limit.
        val bundle = LinkCalls.outgoing(8000L) {
            try {
                // A provider that throws gives null, handled the same as no answer.
                ctx.contentResolver.call(
                    Uri.parse("content://$authority"), "where",
                    request,
                    null,
                )
            } catch (e: Exception) { null }
        } ?: return null
        val reply = VaultLinkWire.parseReply(bundle.getString("json")) ?: return null
        return if (reply.ok) reply.where else null
    }
}
