package fr.dalvevio.coeur

/** D'où vient une réponse : le modèle de l'ordinateur, ou une IA distante. */
enum class Origine(val libelle: String) {
    LOCAL("ordinateur"),
    IA_PROD("IA en ligne"),
    IA_DEV("IA de développement"),
}

/**
 * Une requête d'app terminée : [paquet] l'app, [type] le genre de requête, [debut] en ms depuis
 * l'époque, [code] l'erreur éventuelle (`INTERROMPU` n'en est pas une), [origine] null sans réponse.
 */
data class Trace(
    val paquet: String,
    val type: String,
    val debut: Long,
    val dureeMs: Long,
    val entree: Long,
    val sortie: Long,
    val code: String?,
    val niveau: Niveau,
    val origine: Origine?,
)
