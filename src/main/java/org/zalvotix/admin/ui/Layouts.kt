package org.zalvotix.admin.ui

/** Layout switches read from the current brand skin. */
object Layouts {
    /** The current skin's layout, or `null` when there is none; every switch below is then false. */
    private val l get() = BrandSkin.current?.layout

    /** True when the skin asks for `top` navigation. */
    val topNav get() = l?.nav == "top"

    /** True when the skin asks for a `grid` dashboard. */
    val grid get() = l?.dashboard == "grid"

    /** True when the skin asks for a `hero` page header. */
    val hero get() = l?.pageHeader == "hero"

    /** True when the skin asks for `cards` on the server page. */
    val serverCards get() = l?.serverPage == "cards"
}
