package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.activite.Timings

/** Une réponse de l'essai, avec ses mesures quand elles existent. */
internal class ReponseEssai(
    val texte: String,
    val entree: Long?,
    val sortie: Long?,
    val timings: Timings?,
)
