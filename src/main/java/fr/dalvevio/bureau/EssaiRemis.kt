/*
 * Wraps an attempt so that a volatile flag records when the attempt failed while a stop was
 * requested, or threw MoteurOccupe. Otherwise the wrapper passes the attempt's own result through.
 */
package fr.dalvevio.bureau

import fr.dalvevio.bureau.moteur.MoteurOccupe
import fr.dalvevio.coeur.Variante
import java.io.File

/**
 * Surveille un essai : [remis] se lève quand le moteur est occupé ([MoteurOccupe]) ou quand
 * l'essai échoue alors qu'un arrêt est demandé.
 */
class EssaiRemis {
    @Volatile
    var remis = false

    /**
     * [essai], surveillé : un échec suivi d'un arrêt lève [remis] ; [MoteurOccupe] lève [remis] et
     * compte comme un échec.
     */
    fun garder(
        arret: () -> Boolean = { false },
        essai: suspend (Variante, File) -> Boolean,
    ): suspend (Variante, File) -> Boolean =
        { variante, dossier ->
            try {
                val reussi = essai(variante, dossier)
                // arret is consulted only after a failure, so a success never raises remis even if
                // a stop is pending.
                if (!reussi && arret()) remis = true
                reussi
            } catch (occupe: MoteurOccupe) {
                remis = true
                false
            }
        }
}
