package fr.dalvevio.bureau.communaute

import java.time.LocalTime

/** Les réglages de PARTAGE du réseau communautaire, sans le jeton de pairage. */
data class ReglagesCommunaute(
    /** Partage allumé. */
    val allumee: Boolean = false,
    /** Partage sur batterie (défaut protecteur : secteur seul). */
    val surBatterie: Boolean = false,
    /** Seuil de batterie mini pour partager, défaut 50 %. */
    val seuilBatterie: Int = 50,
    /** Inactivité exigée avant de partager, défaut 5 min. */
    val inactiviteMs: Long = 300_000,
    /** Partage à toute heure. */
    val toujours: Boolean = false,
    /** Plage horaire optionnelle. */
    val plage: Pair<LocalTime, LocalTime>? = null,
    /** Plafond journalier optionnel. */
    val plafondJour: Long? = null,
    /** Places GPU. */
    val places: Int,
)
