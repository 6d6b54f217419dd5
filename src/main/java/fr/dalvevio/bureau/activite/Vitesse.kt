/*
 * Holds read and write token rates, load time and GPU use, each rate possibly unknown.
 */
package fr.dalvevio.bureau.activite

data class Vitesse(
    /** tokens/s en lecture */
    val lectureJetonsS: Double?,
    /** tokens/s en écriture */
    val ecritureJetonsS: Double?,
    /** temps de chargement en ms */
    val chargementMs: Long?,
    val gpu: Boolean,
)
