package org.zalvotix.admin.app

/** One titled group of [ServerDetails] rows. */
class DetailSection(val title: String, val rows: List<DetailRow>)
