/*
 * Installs the available update's package; on failure it replaces the shown verdict with Invalide,
 * carrying the error message or "échec" when that message is null.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.MutableState
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.coeur.MiseAJourBureau

private suspend fun installerMiseAJour(
    dalvevio: Dalvevio,
    verdict: MiseAJourBureau.Verdict.Disponible,
    majVerdict: MutableState<MiseAJourBureau.Verdict?>,
    majVerifiee: MutableState<Boolean>,
) {
    dalvevio.installerMaj(verdict.paquet).onFailure {
        majVerdict.value = MiseAJourBureau.Verdict.Invalide(it.message ?: "échec")
    }
    // Cleared after both success and failure.
    majVerifiee.value = false
}
