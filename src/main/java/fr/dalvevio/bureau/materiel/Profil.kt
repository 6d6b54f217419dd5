/*
 * Holds the chosen variant, slot count and GPU flag.
 */
package fr.dalvevio.bureau.materiel

/** Le modèle retenu pour cette machine, et son réglage d'inférence. [places] = emplacements
 *  du serveur ; le contexte compte 4096 par emplacement. */
data class Profil(
    val variante: String,
    val places: Int,
    val gpu: Boolean,
) {
    /**
     * Example: 4 places give 16384.
     */
    val contexte: Int get() = places * 4096
}
