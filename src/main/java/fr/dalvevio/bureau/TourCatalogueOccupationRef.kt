/*
 * Exposes Dalvevio.occupationModeles as a no-argument function that returns a string.
 */
package fr.dalvevio.bureau

private class TourCatalogueOccupationRef(private val dalvevio: Dalvevio) : () -> String? {
    override fun invoke(): String? = dalvevio.occupationModeles()
}
