/*
 * Adapts Journal.ecrire into a plain function of one string.
 */
package fr.dalvevio.bureau

private class TourCatalogueEcrire(private val journal: Journal) : (String) -> Unit {
    override fun invoke(ligne: String) {
        journal.ecrire(ligne)
    }
}
