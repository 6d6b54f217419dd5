package fr.dalvevio.coeur

/** Le système d'un appareil qui se rapporte. */
enum class Plateforme { MAC, WINDOWS }

/**
 * L'instantané d'un appareil envoyé au compte : [batterie] en pourcentage (-1 inconnue), [secteur] vrai
 * sur le secteur, [pause] la raison d'attente de la communauté ou null, [modelesInstalles] les variantes
 * complètes sur le disque.
 */
data class RapportAppareil(
    val appareilId: String,
    val plateforme: Plateforme,
    val marque: String,
    val modele: String,
    val version: String,
    val versionSysteme: String,
    val canal: CanalApp,
    val etatCatalogue: EtatCatalogue,
    val modelesInstalles: List<String>,
    val batterie: Int,
    val secteur: Boolean,
    val communauteActive: Boolean,
    val pause: String?,
)
