package org.zalvotix.admin.app

import org.zalvotix.admin.domains.RRset

/** One in-flight (or just-settled) nameserver move of a domain. */
data class DnsMoveState(
    val domain: String,
    val hostId: String,
    val phase: MovePhase,
    val message: String,
    val nameservers: List<String> = emptyList(),
    val link: String? = null,
    val checkedAt: Long = 0L,
    val checks: Int = 0,
    val records: List<RRset> = emptyList(),
    /** Where the records are copied from. Null until one exists. */
    val copyFrom: String? = null,
    /** Whether the registrar can be changed from here. */
    val registrarCan: Boolean = false,
    /** The registrar step was done. */
    val registrarDone: Boolean = false,
    /** The registrar answer in plain words. */
    val registrarMessage: String = "",
    /** The move aims at the current default. */
    val toDefault: Boolean = false,
    /** What is being done right now — empty between steps. */
    val busy: String = "",
    /** The domain's zone has been seen: until then an empty [records]
     *  list means "not seen yet". */
    val zoneReady: Boolean = false,
    /** The agent cannot see this name's zone. */
    val needsDomain: Boolean = false,
    /** The agent's own sentence, when it had one. */
    val said: String = "",
    /** Why the move stopped, in the failing call's own words. */
    val problem: String = "",
    /** The error of the last undo, blank when it went through. */
    val errorText: String = "",
    /** The name servers were (or may have been) changed, so Undo is offered. */
    val undoNeeded: Boolean = false,
    /** What Undo will do, in plain words. */
    val undoHint: String = "",
    /** The registrar change was made from here rather than by the user. */
    val didItForYou: Boolean = false,
    /** The name servers this move set at the registrar. */
    val ourNameservers: List<String> = emptyList(),
    /** The move asked the host to create the zone for the domain. */
    val managedZone: Boolean = false,
    /** The move can still be called off. */
    val cancellable: Boolean = false,
    /** The records can be moved on to another host. */
    val movable: Boolean = false,
    /** A later audit can compare the zone with what was copied. */
    val auditCanSeeDrift: Boolean = false,
) {
    /** The provider the records move to, or null before one is chosen. */
    val toProvider: String? get() = hostId.ifBlank { null }
}
