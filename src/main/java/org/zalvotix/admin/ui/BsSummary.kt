package org.zalvotix.admin.ui

/** Summary of the bootstrap: a tone, a title and subtitle, tiles and trouble lines. */
class BsSummary(val tone: Tone, val title: String, val sub: String, val tiles: List<PulseTile>, val trouble: List<String>)
