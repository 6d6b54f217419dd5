/*
 * Suspending callable that hands a suspending block to Dalvevio.moteurLibre and returns its Boolean.
 */
package fr.dalvevio.bureau

private class TourCatalogueMoteurLibre(private val receiver: Dalvevio) {
    suspend operator fun invoke(p0: suspend () -> Unit): Boolean = receiver.moteurLibre(p0)
}
