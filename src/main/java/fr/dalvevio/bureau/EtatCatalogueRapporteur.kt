/*
 * Wraps Dalvevio.etatCatalogue as a no-argument function that returns the current catalogue state.
 */
package fr.dalvevio.bureau

import fr.dalvevio.coeur.EtatCatalogue

internal class EtatCatalogueRapporteur(private val receiver: Dalvevio) : () -> EtatCatalogue {
    override fun invoke(): EtatCatalogue = receiver.etatCatalogue()
}
