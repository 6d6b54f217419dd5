/*
 * Wraps Dalvevio.etatCatalogue as a no-argument function that returns the current catalogue state.
 */
package fr.dalvevio.bureau

import fr.dalvevio.coeur.EtatCatalogue

internal class EtatCatalogueRapporteur(private val dalvevio: Dalvevio) : () -> EtatCatalogue {
    override fun invoke(): EtatCatalogue = dalvevio.etatCatalogue()
}
