package org.zalvotix.admin.platform

import android.content.Context
import android.content.Intent
import android.net.Uri
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.vpn.ApplyRequest
import org.zalvotix.admin.vpn.ControlReply
import org.zalvotix.admin.vpn.ControlWire
import org.zalvotix.admin.vpn.EditionAsk
import org.zalvotix.admin.vpn.EditionInfo
import org.zalvotix.admin.vpn.EditionWire
import org.zalvotix.admin.vpn.EngineAnswer
import org.zalvotix.admin.vpn.EngineChoice
import org.zalvotix.admin.vpn.NetInfo
import org.zalvotix.admin.vpn.NetSpec
import org.zalvotix.admin.vpn.VpnControl

/** Network engine that hands every call to the LibreVPN app through its content provider. */
class RemoteNetEngine(private val context: Context) : NetEngine {
    override val kind: String = "android"

    /**
     * Set by describe; apply sends only the entries for the networks it is applying.
     */
    private var info: Map<String, NetInfo> = emptyMap()

    // Volatile: may be written and read on different threads.
    @Volatile
    private var turnOn: Set<String> = emptySet()

    fun remote(): Boolean = active(context)

    override fun describe(info: Map<String, NetInfo>) {
        this.info = info
    }

    override fun switchOn(ids: Set<String>) {
        // Picks add up across calls and stay until an apply that includes those ids succeeds.
        synchronized(this) { turnOn += ids }
    }

    /**
     * A failed reply, or one still needing permission, gives the open-LibreVPN hint. Null means
     * nothing is left to set up.
     */
    override fun setupNeeded(): String? = when {
        !remote() -> "LibreVPN isn't installed."
        else -> ask("prepare").let {
            if (it != null && !it.permission) {
                if (it.notAllowed) "Allow ${Brand.name} in LibreVPN." else null
            } else "Open LibreVPN to allow it."
        }
    }

    /** Asks LibreVPN to allow this app; without an allow page to show, opens LibreVPN's own allow screen. */
    override fun requestSetup(then: (Boolean) -> Unit) {
        // Order: not installed fails at once, then an allow page from LibreVPN is tried, and
        // LibreVPN's allow screen comes last.
        if (!remote()) return then(false)
        if (askToBeAllowed()) return then(true)
        // [then] gets whether the screen started, not whether permission was granted.
        then(runCatching {
            context.startActivity(Intent(VpnControl.ACTION_ALLOW).setPackage(VpnControl.VPN_PKG).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess)
    }

    override fun apply(nets: List<NetSpec>, upstream: List<String>): EngineAnswer {
        if (!remote()) return EngineAnswer(false, "LibreVPN isn't installed.")
        // only the info and switch-on picks for the networks being applied
        val ours = nets.map { it.id }.toSet()
        val info = info.filterKeys { it in ours }
        val turnOn = turnOn.filter { it in ours }
        val active = EditionAsk.active(System.currentTimeMillis())
        val reply = ask("apply", ControlWire.request(ApplyRequest(nets = nets, upstream = upstream, info = info, on = turnOn, edition = who(active))))
            ?: return EngineAnswer(false, "LibreVPN didn't answer.")
        return when {
            // Not-allowed is checked before permission, so a reply with both flags gives the allow
            // hint.
            reply.notAllowed -> EngineAnswer(false, "Allow ${Brand.name} in LibreVPN.")
            reply.permission -> EngineAnswer(false, "Open LibreVPN to allow it.")
            else -> ControlWire.answer(reply).also { if (it.ok) synchronized(this) { this.turnOn -= turnOn } }
        }
    }

    override fun status(): EngineAnswer {
        if (!remote()) return EngineAnswer(false, "LibreVPN isn't installed.")
        val reply = ask("status") ?: return EngineAnswer(false, "LibreVPN didn't answer.")
        if (reply.notAllowed) return EngineAnswer(false, "Allow ${Brand.name} in LibreVPN.")
        return ControlWire.answer(reply)
    }

    override fun partner(): PartnerState = when {
        !remote() -> PartnerState.NONE
        // holds only when LibreVPN answers with neither a permission nor a not-allowed flag
        else -> ask("prepare").let {
            // A failed call counts as HERE, the same as a reply with either flag set.
            if (it != null && !it.permission && !it.notAllowed) PartnerState.HOLDS else PartnerState.HERE
        }
    }

    /**
     * askToBeAllowed runs first and short-circuits. With no launch intent, checkNotNull throws and
     * the result is false.
     */
    override fun openPartner(allow: Boolean): Boolean = askToBeAllowed() || runCatching {
        val intent = if (allow) Intent(VpnControl.ACTION_ALLOW).setPackage(VpnControl.VPN_PKG)
        else context.packageManager.getLaunchIntentForPackage(VpnControl.VPN_PKG)
        context.startActivity(checkNotNull(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess

    /** Which edition is calling: none for the stock build, the brand's name and package otherwise. */
    private fun who(ask: Boolean): EditionInfo? = if (Brand.isStock) null
    else EditionInfo(Brand.name, Brand.packageId, ask)

    /** One call to LibreVPN's provider, carrying who is asking; null if the call fails. */
    private fun ask(method: String, arg: String? = null): ControlReply? = try {
        val ask = EditionAsk.active(System.currentTimeMillis())
        val out = context.contentResolver.call(Uri.parse("content://" + VpnControl.AUTHORITY), method, arg ?: EditionWire.hello(who(ask)), null)
        ControlWire.parseReply(out?.getString("json")).also {
            // Any call whose reply is not-allowed with a token also opens LibreVPN's allow page.
            if (it != null && it.notAllowed && it.allowToken != null) showAllow(it.allowToken)
        }
    } catch (e: Exception) {
        // Any exception becomes null, which callers report as no answer.
        null
    }

    private fun showAllow(token: String?): Boolean = runCatching {
        context.startActivity(Intent(VpnControl.ACTION_ALLOW_APP).setPackage(VpnControl.VPN_PKG)
            .putExtra("token", token).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }.isSuccess

    /** Asks LibreVPN to allow this edition and shows its allow page when it hands out a token. */
    private fun askToBeAllowed(): Boolean {
        // The stock build never asks, so requestSetup and openPartner fall through to opening
        // LibreVPN.
        if (Brand.isStock) return false
        EditionAsk.deliberate(System.currentTimeMillis())
        return try {
            val out = context.contentResolver.call(Uri.parse("content://" + VpnControl.AUTHORITY), "prepare",
                EditionWire.hello(who(ask = true)), null)
            val r = ControlWire.parseReply(out?.getString("json"))
            // True only when a token came back and its allow page actually started.
            r != null && r.notAllowed && r.allowToken != null && showAllow(r.allowToken)
        } catch (e: Exception) {
            false
        }
    }

    companion object {
        /** Whether the provider belongs to LibreVPN's own package and that package is chosen as the engine. */
        fun active(context: Context): Boolean = try {
            val facts = AndroidFacts(context)
            val pkg = context.packageManager.resolveContentProvider(VpnControl.AUTHORITY, 0)?.packageName
            // With no provider the package is null, which never matches.
            pkg == VpnControl.VPN_PKG && EngineChoice.remote(pkg, facts)
        } catch (e: Exception) {
            false
        }

        /** Whether LibreVPN is active and answers "prepare" with neither a permission nor a not-allowed flag. */
        fun tookOver(context: Context): Boolean = try {
            // Unlike ask, this hello carries no ask flag and never opens an allow page.
            active(context) && ControlWire.parseReply(context.contentResolver.call(
                Uri.parse("content://" + VpnControl.AUTHORITY), "prepare", EditionWire.hello(
                    if (Brand.isStock) null else EditionInfo(Brand.name, Brand.packageId)
                ), null
            )?.getString("json"))?.let { !it.permission && !it.notAllowed } ?: false
        } catch (e: Exception) {
            false
        }
    }
}
