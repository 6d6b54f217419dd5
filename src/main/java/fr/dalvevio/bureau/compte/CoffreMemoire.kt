/*
 * Holds secrets in a concurrent map for the process's lifetime only, with null from lire for names
 * never written or erased.
 */
package fr.dalvevio.bureau.compte

import java.util.concurrent.ConcurrentHashMap

/** Coffre en mémoire vive. */
class CoffreMemoire : Coffre {
    private val valeurs = ConcurrentHashMap<String, String>()

    override fun lire(nom: String): String? = valeurs[nom]

    override fun ecrire(nom: String, valeur: String) {
        valeurs[nom] = valeur
    }

    override fun effacer(nom: String) {
        valeurs.remove(nom)
    }
}
