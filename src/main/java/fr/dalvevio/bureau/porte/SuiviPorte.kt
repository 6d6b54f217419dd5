/*
 * Declares the two callbacks the door uses to track traffic: one opens a line when a request is
 * admitted, and the other closes it with its status once the response is served. A companion
 * object adds a do-nothing implementation.
 */
package fr.dalvevio.bureau.porte

import fr.dalvevio.bureau.activite.Timings
import fr.dalvevio.coeur.Usage

/**
 * Ce que la porte signale de sa circulation :
 *
 *  - [debut] : une requête est admise. Renvoie l'id de la ligne ouverte, ou null si
 *    rien n'est suivi.
 *  - [fin] : la réponse est servie — ferme la ligne avec son statut ; [usage] et
 *    [timings] peuvent manquer.
 */
interface SuiviPorte {
    /** [app] est la clé qui appelle ; [chemin] est le chemin de la requête. */
    fun debut(app: CleApp, chemin: String): Long?
    fun fin(id: Long, statut: Int, usage: Usage?, timings: Timings?)

    companion object {
        /** Aucun suivi — aucune écriture. */
        val AUCUN: SuiviPorte = object : SuiviPorte {
            // AUCUN always returns null from debut and ignores fin, so nothing is ever recorded.
            override fun debut(app: CleApp, chemin: String): Long? = null
            override fun fin(id: Long, statut: Int, usage: Usage?, timings: Timings?) = Unit
        }
    }
}
