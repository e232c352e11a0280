package org.zalvotix.admin.provider

import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.ovh.Place
import org.zalvotix.admin.ovh.Plan

/**
 * Everything the admin needs from a hosting provider. Implementations keep their own session and
 * their own catalogue naming, so the order screen talks to quotes and servers, never to a vendor's API.
 */
interface HostingProvider {

    /** The provider's name, as used in the messages this interface builds. */
    val name: String

    val creditHint: String

    /** The kind of provider this adapter is. */
    val type: ProviderType

    /** Where to open the provider's own sign-up page. */
    val signUpUrl: String

    /** The shop subsidiaries this provider offers; empty by default. */
    val shops: List<String> get() = emptyList()

    /** True when an order is paid on the provider's own site. */
    val paysOnTheirSite: Boolean get() = false

    /** Whether a listed server is ready for use; true by default. */
    fun ready(server: RemoteServer): Boolean = true

    /** Every plan for sale to this account. */
    fun plans(subsidiary: String, force: Boolean = false): Catalogue

    /** What to show when fetching the current catalogue fails, or null to show nothing. */
    fun stalePlans(subsidiary: String): Catalogue? = null

    /** Price the chosen plan at one datacentre. */
    fun quote(plan: Plan, place: Place, subsidiary: String): Quote

    /** True when the key has to be given with the order. */
    val keyAtOrder: Boolean get() = false

    /** Buy what was quoted. */
    fun buy(quote: Quote, publicKey: String? = null): Purchase

    /** Forget a quote that bought nothing. */
    fun discardQuote(quote: Quote)

    /** True when a reinstall removes the installed key. */
    val reinstallDropsKey: Boolean get() = false

    /** Whether the provider offers a rescue system. */
    val hasRescue: Boolean get() = true

    val emailsRescuePassword: Boolean get() = true

    val encryptsFromHelper: Boolean get() = false

    val widerRights: String? get() = null

    /** The id the host gives a purchase, or null when it is not known. */
    fun newServerId(purchase: Purchase): String? = null

    /** Everything this account has bought. */
    fun servers(): List<RemoteServer>

    fun powerOn(id: String)

    fun powerOff(id: String)

    fun restart(id: String)

    /**
     * True for every id by default. An adapter limits powerOn, powerOff and restart per server
     * only by overriding this.
     */
    fun canPower(id: String) = true

    /** Boot into the rescue system, or out of it. */
    fun rescue(id: String, on: Boolean, publicKey: String? = null)

    /** Replace the operating system. */
    fun reinstall(id: String, publicKey: String, step: (String) -> Unit, waitMs: Long = 1_200_000, pollMs: Long = 5_000)

    /** Resizing from here; the defaults refuse it. */
    val canResize: Boolean get() = false

    /**
     * Unless overridden, each of the three resize calls below throws HostFailure with code 0 and a
     * message built from name. This agrees with canResize being false by default. An adapter that
     * sets canResize true needs to override all three, or those calls still throw.
     */
    fun resizeChoices(id: String, subsidiary: String): ResizeChoices =
        throw HostFailure(0, "$name cannot change a server's size from here")

    /**
     * current is nullable. The default throws before reading either option.
     */
    fun resizeQuote(id: String, option: ResizeOption, current: ResizeOption?): ResizeQuote =
        throw HostFailure(0, "$name cannot change a server's size from here")

    /**
     * Throws by default, so no Purchase comes back unless an adapter overrides it.
     */
    fun resizeOrder(id: String, option: ResizeOption): Purchase =
        throw HostFailure(0, "$name cannot change a server's size from here")

    /**
     * The defaults allow 2,400,000 ms, which is forty minutes, polled every 10,000 ms, so at most
     * 240 polls. The default body returns true at once and never calls step.
     */
    fun resizeWait(
        id: String, option: ResizeOption, from: String, step: (String) -> Unit,
        waitMs: Long = 2_400_000, pollMs: Long = 10_000,
    ): Boolean = true

    /** What a resize needs noting, or null when there is nothing. */
    val resizeNote: String? get() = null

    /** Where the provider's own account area resizes a server, when it does. */
    val resizePanelUrl: String? get() = null

    /**
     * Null by default, whatever the id.
     */
    fun rescueLogin(id: String): RescueLogin? = null

    /**
     * Null by default, like rescueProblem's result, so an adapter that leaves both alone gives no
     * probe and reports no reason.
     */
    val rescueProbe: String? get() = null

    /** Why a rescue start was refused, read from its output; null by default. */
    fun rescueProblem(out: String): String? = null

    /** Start a helper machine for this server; the default refuses. */
    fun startHelper(id: String, publicKey: String, step: (String) -> Unit, waitMs: Long = 1_200_000, pollMs: Long = 5_000): Helper =
        throw HostFailure(0, "$name does not use a helper machine")

    /** Tear the helper down without finishing the job. Does nothing by default. */
    fun abandonHelper(id: String, helper: Helper, step: (String) -> Unit, waitMs: Long = 1_200_000, pollMs: Long = 5_000) = Unit

    /** Turn off and release a finished helper. Does nothing by default. */
    fun finishHelper(id: String, helper: Helper, step: (String) -> Unit, waitMs: Long = 1_200_000, pollMs: Long = 5_000) = Unit

    /** The orderer finished with this account, so its session can be thrown away. Does nothing by default. */
    fun endSession() = Unit

    /** A past order has settled. Does nothing by default. */
    fun orderSettled() = Unit
}
