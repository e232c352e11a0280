package org.zalvotix.admin.ui

/** Orders menu items so that dangerous ones come last. */
class OptionsSheetDangerComparator : Comparator<MenuItem> { override fun compare(a: MenuItem, b: MenuItem): Int { return compareValues(a.danger, b.danger) } }
