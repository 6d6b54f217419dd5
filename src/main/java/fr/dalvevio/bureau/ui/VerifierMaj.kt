/*
 * Runs the update check and publishes its verdict, with any thrown exception turned into a null
 * verdict, then clears verifie.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.MutableState
import fr.dalvevio.bureau.maj.MisesAJour
import fr.dalvevio.coeur.MiseAJourBureau

private suspend fun verifierMaj(
    miseAJour: MisesAJour,
    verdict: MutableState<MiseAJourBureau.Verdict?>,
    verifie: MutableState<Boolean>,
) {
    verdict.value = runCatching { miseAJour.verifier() }.getOrNull()
    verifie.value = false
}
