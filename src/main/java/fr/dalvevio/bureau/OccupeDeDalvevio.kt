/*
 * Reads Dalvevio's busy state afresh on every call, as a () -> Boolean.
 */
package fr.dalvevio.bureau

/** Dit si Dalvevio est occupé. */
internal class OccupeDeDalvevio(private val dalvevio: Dalvevio) : () -> Boolean {
    override fun invoke(): Boolean = dalvevio.occupe()
}
