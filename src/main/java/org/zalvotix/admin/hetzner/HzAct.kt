package org.zalvotix.admin.hetzner

/** What the flow wants done next. */
sealed interface HzAct {
    /**
     * JavaScript to run in the console page.
     */
    class Js(val code: String) : HzAct
    /**
     * Asks for the page HTML to be passed to html().
     */
    object ReadHtml : HzAct
    object Wait : HzAct
    object Stop : HzAct
}
