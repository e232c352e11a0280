package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/** Une commande rapide d'une fiche serveur : libelle, commande a executer,
 *  et login utilisateur sous lequel l'executer. */
@Serializable
data class QuickCommand(
    val label: String,
    val command: String,
    val login: String,
)
