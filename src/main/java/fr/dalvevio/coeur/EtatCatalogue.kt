package fr.dalvevio.coeur

/** État de la mise à jour du catalogue [version] : [progression] en pourcentage, [erreur] lisible. */
data class EtatCatalogue(val version: Int, val etat: Etat, val progression: Int, val erreur: String?) {
    enum class Etat { OK, TELECHARGEMENT, EN_ATTENTE, ECHEC }
}
