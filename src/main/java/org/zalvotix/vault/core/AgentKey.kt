package org.zalvotix.vault.core

/** A named agent key together with its parsed form. */
class AgentKey(val id: String, val name: String, val key: AgentKeys.Parsed)
