/*
 * Builds the network conditions from the power probes, always reporting the post as online and the
 * CPU load as unknown.
 */
package fr.dalvevio.bureau

import fr.dalvevio.bureau.systeme.Sondes
import fr.dalvevio.coeur.ConditionsReseau

/** Conditions de partage du poste : en ligne, au secteur ou non, occupation CPU inconnue (−1). */
object ConditionsPoste {
    fun de(sondes: Sondes): ConditionsReseau {
        val secteur = try {
            // Heuristique prudente : sur secteur si l'information manque (aucun niveau de batterie lu).
            sondes.etat().let { it.secteur || it.batterie == null }
        } catch (e: Throwable) {
            true
        }
        return ConditionsReseau(enLigne = true, surSecteur = secteur, occupationCpu = -1)
    }
}
