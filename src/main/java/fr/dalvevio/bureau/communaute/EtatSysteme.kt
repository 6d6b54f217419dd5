package fr.dalvevio.bureau.communaute

import java.time.LocalTime

/** Photographie de l'appareil au moment de décider. */
data class EtatSysteme(
    val secteur: Boolean,
    val batterie: Int?,           // niveau, null si inconnu
    val inactifMs: Long,          // durée d'inactivité
    val thermique: Thermique,
    val heure: LocalTime,
)
