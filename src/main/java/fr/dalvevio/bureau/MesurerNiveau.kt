/*
 * Measures the station level through engine access and returns the Timings produced by
 * MesureNiveau.
 */
package fr.dalvevio.bureau

import fr.dalvevio.bureau.activite.Timings
import fr.dalvevio.bureau.moteur.AccesMoteur
import fr.dalvevio.bureau.moteur.MesureNiveau

/** Mesure le niveau du poste à travers l'accès au moteur. */
internal class MesurerNiveau(private val acces: AccesMoteur) {

    /**
     * Suspends until MesureNiveau finishes, then yields its Timings directly.
     */
    suspend operator fun invoke(): Timings =
        MesureNiveau.mesurer(acces)
}
