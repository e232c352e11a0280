package org.zalvotix.admin.bank

// How a key is classified, with its display title.
enum class KeyClass(val title: String) {
    /**
     * A title is display text only; renaming a constant changes its name but not its title.
     */
    ZALVOTIX("ZalvoTix"),
    DEVICE("Known device"),
    OTHER("Not ZalvoTix"),
    UNKNOWN("Unknown"),
}
