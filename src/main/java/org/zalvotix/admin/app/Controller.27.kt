package org.zalvotix.admin.app

class Controller {
    enum class IntroStage { NONE, WELCOME, PERMISSIONS, APPS, LOOK }

    private enum class Wait { ONLINE, STILL_LOCKED, TIMEOUT, CLOSED }

    // Where the UI is: a screen, what is opened, what is selected, a server section
    // and an optional tab.
    class Spot(val screen: Screen, val opened: String?, val selected: String?,
               val section: ServerSection, val extTab: String? = null) {
        /**
         * Spot is not a data class, so == compares identity; this compares all five fields, extTab
         * included.
         */
        fun same(o: Spot) = screen == o.screen && opened == o.opened
            && selected == o.selected && section == o.section && extTab == o.extTab
    }
}
