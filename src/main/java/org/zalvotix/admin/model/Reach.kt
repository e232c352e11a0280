package org.zalvotix.admin.model

/** Etat de joignabilite reseau d'une machine :
 *  - [UNKNOWN]         pas encore determine.
 *  - [CHECKING]        verification en cours.
 *  - [ONLINE]          joignable.
 *  - [UNREACHABLE]     ne repond pas.
 *  - [WAITING_UNLOCK]  joignable, en attente de deverrouillage. */
enum class Reach { UNKNOWN, CHECKING, ONLINE, UNREACHABLE, WAITING_UNLOCK }
