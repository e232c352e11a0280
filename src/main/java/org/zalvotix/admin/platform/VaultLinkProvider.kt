package org.zalvotix.admin.platform

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import kotlinx.coroutines.runBlocking
import org.zalvotix.admin.app.KeyringLink
import org.zalvotix.admin.app.MachinesLink
import org.zalvotix.admin.app.PeopleLink
import org.zalvotix.admin.app.vaultLinkRegister
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.vpn.VaultLink
import org.zalvotix.admin.vpn.VaultLinkReply
import org.zalvotix.admin.vpn.VaultLinkWire

/**
 * Answers the vault's calls at [VaultLink.AUTHORITY], for the configured vault only.
 *
 * The [android.content.ContentProvider] part is only the shape this comes in;
 * its data methods do nothing.
 */
class VaultLinkProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val ctx = context ?: return answer(VaultLinkReply(false, "refused"))
        if (!VaultLink.allowCaller(callingPackage, Binder.getCallingUid(), AndroidFacts(ctx))) {
            return answer(VaultLinkReply(false, "refused"))
        }
        val q = VaultLinkWire.parseRequest(arg ?: extras?.getString(VaultLink.KEY_JSON))
            ?: return answer(VaultLinkReply(false, "The request wasn't understood."))
        val c = AdminActivity.controller(ctx)
        return answer(when (method) {
            VaultLink.M_KEYRING -> runBlocking { KeyringLink.answer(c, q) }
            VaultLink.M_PEOPLE -> runBlocking { PeopleLink.answer(c, q) }
            VaultLink.M_MACHINES -> runBlocking { MachinesLink.answer(c, q) }
            VaultLink.M_SERVERS -> VaultLinkReply(ok = true, servers = c.vaultLinkServers(), autoVaults = c.settings.vaultAutoSetup)
            VaultLink.M_WHERE -> VaultLinkReply(ok = true, where = c.whereIs(q.serverId))
            VaultLink.M_COPY -> {
                val r = runBlocking { c.vaultCopy.copy(q.serverId, q.action, q.standbyId, q.app) }
                // A copy turned on carries the standby's address, port and certificate.
                VaultLinkReply(r.ok, r.message.takeIf { !r.ok }, address = r.address.ifBlank { null },
                    port = r.port, certSha256 = r.certSha256.ifBlank { null })
            }
            // Null is done; anything else is the line to show.
            VaultLink.M_OWNKEY -> c.appKeys.own(q.app, q.publicKey).let { VaultLinkReply(it == null, it) }
            VaultLink.M_ALLOWKEY -> runBlocking { c.appKeys.allow(q.serverId, q.publicKey, q.app) }
                .let { VaultLinkReply(it == null, it) }
            VaultLink.M_ASKRESET -> {
                val server = c.serverByAnyId(q.serverId)
                    ?: return answer(VaultLinkReply(false, "That server isn't in the ${Brand.name} app."))
                // Null is asked; anything else is the words to show.
                val fault = runBlocking { c.memberVault.askReset(server) }
                VaultLinkReply(fault == null, fault)
            }
            VaultLink.M_REGISTER -> {
                val server = c.serverByAnyId(q.serverId)
                    ?: return answer(VaultLinkReply(false, "That server isn't in the ${Brand.name} app."))
                val (run, fault) = vaultLinkRegister(c, server, q)
                // A run that exits non-zero carries its own words on stderr.
                if (fault == null && run?.exit == 0) VaultLinkReply(ok = true)
                else VaultLinkReply(false, fault ?: run?.err?.trim()?.ifBlank { null })
            }
            else -> VaultLinkReply(false, "unknown")
        })
    }

    /** Wraps a reply as the JSON the caller reads. */
    private fun answer(reply: VaultLinkReply): Bundle = Bundle().apply {
        putString(VaultLink.KEY_JSON, VaultLinkWire.reply(reply))
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    @Suppress("SameReturnValue")
    override fun getType(uri: Uri): String? = null

    @Suppress("SameReturnValue")
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    @Suppress("SameReturnValue")
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0

    @Suppress("SameReturnValue")
    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?,
    ): Int = 0
}
