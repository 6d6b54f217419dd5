package fr.dalvevio.bureau

/**
 * Où en est le téléchargement d'une variante.
 */
data class EtatTelechargement(
    val variante: String,
    val recu: Long,
    val total: Long,
    val enCours: Boolean,
    /** Le motif de l'erreur, s'il y en a une. */
    val erreur: String? = null
)
