/*
 * Adapts Journal.ecrire into a plain function of one string.
 */
package fr.dalvevio.bureau

private class TourCatalogueEcrire(private val receiver: Journal) : (String) -> Unit {
    override fun invoke(p0: String) {
        receiver.ecrire(p0)
    }
}
