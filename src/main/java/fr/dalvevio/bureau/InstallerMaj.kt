/*
 * Binds one update package to the updater, so applying it needs no arguments and any failure comes
 * back inside the Result.
 */
package fr.dalvevio.bureau

import fr.dalvevio.bureau.maj.MisesAJour
import fr.dalvevio.coeur.MiseAJourBureau

/** Installe un paquet de mise à jour. */
internal class InstallerMaj(
    private val jour: MisesAJour,
    private val paquet: MiseAJourBureau.Paquet
) {

    suspend operator fun invoke(): Result<Unit> = jour.appliquer(paquet)
}
