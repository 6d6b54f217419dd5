/*
 * Suspending callable that hands a suspending block to Dalvevio.moteurLibre and returns its Boolean.
 */
package fr.dalvevio.bureau

private class TourCatalogueMoteurLibre(private val dalvevio: Dalvevio) {
    suspend operator fun invoke(bloc: suspend () -> Unit): Boolean = dalvevio.moteurLibre(bloc)
}
