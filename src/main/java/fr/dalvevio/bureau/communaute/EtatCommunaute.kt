package fr.dalvevio.bureau.communaute

/** Décision + compteurs du jour. */
data class EtatCommunaute(
    val decision: Decision,
    val places: Int,
    val enCours: Int,
    val servisJour: Int,
    val jetonsJour: Long,
)
