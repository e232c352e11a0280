package org.zalvotix.admin.app

/** Everything the section draws. */
class HzState(
    val linked: Boolean,
    val box: HzBox?,
    val boxes: List<HzBox>,
    val tested: Boolean,
    val locationId: String?,
    val sources: List<HzSource>
)
