/*
 * Function wrapper exposing Dalvevio's image reading by name as a plain (String) -> ByteArray.
 */
package fr.dalvevio.bureau

/** Lit les octets d'une image par son nom (délégué à Dalvevio). */
internal class LireImage(private val dalvevio: Dalvevio) : (String) -> ByteArray {
    override fun invoke(nom: String): ByteArray = dalvevio.lireImage(nom) ?: ByteArray(0)
}
