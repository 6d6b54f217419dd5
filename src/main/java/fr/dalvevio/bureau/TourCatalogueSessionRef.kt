/*
 * Exposes Dalvevio.sessionCatalogue as a no-argument function that returns a string.
 */
package fr.dalvevio.bureau

private class TourCatalogueSessionRef(private val dalvevio: Dalvevio) : () -> String? {
    override fun invoke(): String? = dalvevio.sessionCatalogue()
}
