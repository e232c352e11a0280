package org.zalvotix.vault

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Binder
import android.os.Bundle
import java.io.File
import org.zalvotix.admin.platform.AndroidFacts
import org.zalvotix.admin.vpn.VaultRecord
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultServer
import org.zalvotix.admin.vpn.VaultWire
import org.zalvotix.vault.ui.ControlPort
import org.zalvotix.vault.ui.Gate
import org.zalvotix.vault.ui.ModelControl

/**
 * Answers control calls from other apps through [AllowGate].
 *
 * The [android.content.ContentProvider] part is only the shape this comes in;
 * its data methods do nothing.
 */
class VaultControlProvider : ContentProvider() {

    /**
     * Nothing is set up here; the model is fetched only when a call arrives.
     */
    override fun onCreate(): Boolean = true

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        // Without a context every call is refused, still as a JSON reply under "json".
        val ctx = context ?: return answer(VaultReply(false, "refused"))
        val held = AndroidFacts(ctx)
        // A non-null arg wins; the "json" extra is read only when arg is null.
        val request = arg
            ?: extras?.getString("json")

        // "firstkeyring" may open the model; any other method only uses one that is already open.
        val reply = AllowGate.door(ctx).answer(callingPackage, Binder.getCallingUid(), Binder.getCallingPid(), held, method, request,
            {
                (if (method == "firstkeyring") LibreVaultApp.model(ctx)
                 else LibreVaultApp.model)
                    ?.let { ModelControl(it) }
                    ?: NotOpen(File(ctx.filesDir, "librevault/connector.lvconn"))
            },
            { pkg -> AllowGate.labelOf(ctx, pkg) },
        )
        // The gate's reply is already JSON, so it goes under the same "json" key that answer()
        // uses.
        return Bundle().apply {
            putString("json", reply)
        }
    }

    /** Wraps a reply as the JSON the caller reads. */
    private fun answer(reply: VaultReply): Bundle = Bundle().apply {
        putString("json", VaultWire.reply(reply))
    }


    /** Stands in when no vault is open: tells whether a vault file exists and refuses everything else. */
    private class NotOpen(private val file: File) : ControlPort {
        /**
         * True whenever the connector file exists, even though no vault is open.
         */
        override val hasVault: Boolean get() = file.isFile
        override val version: String get() = VAULT_VERSION
        override fun servers(): List<VaultServer> = emptyList()
        override fun gate(kind: String, subject: String, task: String): Gate  = Gate.REFUSED
        override fun save(serverId: String, account: String, records: List<VaultRecord>): String? = null
        override fun forget(serverId: String): Boolean = false
        override fun accountKey(account: String): String? = null
        override fun loginKey(serverId: String): String? = null // a door that is closed opens for no one
        override val unlocked: Boolean get() = false
        override fun secret(serverId: String, kind: String): String? = null
        override fun held(ids: List<String>): List<String> = emptyList()
        override fun wantsUnlock(what: String) {}
        override fun tick() {}
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        // Only call() carries traffic; the data methods return null or 0 for every input.
        return null
    }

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
