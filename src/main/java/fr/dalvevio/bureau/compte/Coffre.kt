/*
 * Named string secrets; lire gives null when nothing is stored.
 */
package fr.dalvevio.bureau.compte

/** Rangement de secrets, chacun sous son nom. */
interface Coffre {
    fun lire(nom: String): String?

    fun ecrire(nom: String, valeur: String)

    fun effacer(nom: String)
}
