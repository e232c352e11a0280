package org.zalvotix.admin.ui

import org.zalvotix.admin.provider.ConnectStep
import org.zalvotix.admin.provider.ProviderInfo

/** Rules for which providers have their setup walkthrough cut behind a Guide link, and where the cut falls. */
object ProviderGuideRules {

    /** True when [info] has fields and steps, no guided layout, and is not `hetzner-storage`. */
    fun eligible(info: ProviderInfo): Boolean =
        info.fields.isNotEmpty() &&          // there is something to copy
        info.steps.isNotEmpty() &&           // there are setup steps to cut into
        info.guided == null &&               // not a guided in-app layout
        info.id != "hetzner-storage"         // explicitly excluded

    /** Split a provider's walkthrough into (kept inline, cut behind the Guide): keep every step up to and
     *  including the last one with a `url` or non-empty `settings`, and cut the rest. With no such step,
     *  everything is cut. */
    fun split(info: ProviderInfo): Pair<List<ConnectStep>, List<ConnectStep>> {
        // indexOfLast gives -1 when nothing matches, so keep is 0. A last match at index 2 of four
        // steps keeps three and cuts one.
        val keep = info.steps.indexOfLast { it.url != null || it.settings.isNotEmpty() } + 1
        // The same count goes to take and drop, so the two halves rejoin into the original list.
        return info.steps.take(keep) to info.steps.drop(keep)
    }
}
