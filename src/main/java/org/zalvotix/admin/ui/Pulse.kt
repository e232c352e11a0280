package org.zalvotix.admin.ui

/** What the Home screen needs, already worded. */
class Pulse(
    val tone: Tone,
    val title: String,
    val sub: String,
    val tiles: List<PulseTile>,
    val issues: List<String>,
)
