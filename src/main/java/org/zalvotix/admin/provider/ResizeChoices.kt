package org.zalvotix.admin.provider

/** What a server could move to. [current] is null when its size is unknown. */
class ResizeChoices(val current: ResizeOption?, val options: List<ResizeOption>)
