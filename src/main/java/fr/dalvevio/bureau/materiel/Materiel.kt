package fr.dalvevio.bureau.materiel

import fr.dalvevio.coeur.MiseAJourBureau

/** Le matériel utile au choix d'un profil. */
data class Materiel(
    val systeme: MiseAJourBureau.Systeme,
    val memoireVive: Long,
    val gpus: List<Gpu>,
)
