/*
 * Exposes Dalvevio.occupationModeles as a no-argument function that returns a string.
 */
package fr.dalvevio.bureau

private class TourCatalogueOccupationRef(private val receiver: Dalvevio) : () -> String? {
    override fun invoke(): String? = receiver.occupationModeles()
}
