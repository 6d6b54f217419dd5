package fr.dalvevio.coeur

/** Rôle qu'une variante sait tenir. */
enum class Role { TEXTE, VISION, AUDIO }

/**
 * Un fichier d'une variante : [nom] est un nom simple dans le dossier des modèles
 * (`[A-Za-z0-9._-]+`), [taille] sa taille exacte en octets, [sha256] son empreinte en hexadécimal
 * minuscule, [url] l'adresse d'où le télécharger. Le projecteur de vision commence par `mmproj`.
 */
data class Fichier(val nom: String, val taille: Long, val sha256: String, val url: String)

/** Une variante de modèle du catalogue : son niveau, ses rôles et ses fichiers. */
data class Variante(
    val id: String,
    val niveau: Niveau,
    val roles: List<Role>,
    val fichiers: List<Fichier>,
) {
    /** Taille totale : la somme des fichiers, pour que la progression et le total se comparent. */
    val taille: Long get() = fichiers.sumOf { it.taille }
}
