package org.zalvotix.admin.ovh

/** An action to take next. */
sealed interface OvhAct {
    /**
     * Only Js carries data, the code string; the other actions are singletons.
     */
    class Js(val code: String) : OvhAct
    object ReadHtml : OvhAct
    object ReadKeys : OvhAct
    object Wait : OvhAct
    object Stop : OvhAct
}
