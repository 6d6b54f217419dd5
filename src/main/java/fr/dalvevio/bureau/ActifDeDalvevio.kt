/*
 * Reads Dalvevio's active state afresh on every call, as a () -> Boolean.
 */
package fr.dalvevio.bureau

/** Dit si Dalvevio est actif. */
internal class ActifDeDalvevio(private val dalvevio: Dalvevio) : () -> Boolean {
    override fun invoke(): Boolean = dalvevio.actif()
}
