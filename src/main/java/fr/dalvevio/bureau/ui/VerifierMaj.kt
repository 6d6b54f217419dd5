/*
 * Runs the update check and publishes its verdict, with any thrown exception turned into a null
 * verdict, then clears verifie.
 */
package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.maj.MisesAJour
import fr.dalvevio.coeur.MiseAJourBureau

internal suspend fun verifierMaj(
    miseAJour: MisesAJour,
    verdict: (MiseAJourBureau.Verdict?) -> Unit,
    verifie: (Boolean) -> Unit,
) {
    verdict(runCatching { miseAJour.verifier() }.getOrNull())
    verifie(false)
}
