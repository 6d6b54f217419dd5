/*
 * Asks the Dalvevio server to re-evaluate, doing nothing when there is none.
 */
package fr.dalvevio.bureau

private class TourCatalogueEvaluer(private val dalvevio: Dalvevio) {
    fun executer() {
        dalvevio.servantBureau?.evaluer()
    }
}
