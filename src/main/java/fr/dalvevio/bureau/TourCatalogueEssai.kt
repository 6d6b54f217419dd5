/*
 * Suspending callable that passes a variant and a directory to Dalvevio.essai and returns its result.
 */
package fr.dalvevio.bureau

import fr.dalvevio.coeur.Variante
import java.io.File

private class TourCatalogueEssai(private val dalvevio: Dalvevio) {
    suspend operator fun invoke(v: Variante, d: File): Boolean = dalvevio.essai(v, d)
}
