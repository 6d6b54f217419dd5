/*
 * Installs the available update's package; on failure it replaces the shown verdict with Invalide,
 * carrying the error message or "échec" when that message is null.
 */
package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.coeur.MiseAJourBureau

internal suspend fun installerMiseAJour(
    dalvevio: Dalvevio,
    verdict: MiseAJourBureau.Verdict.Disponible,
    majVerdict: (MiseAJourBureau.Verdict?) -> Unit,
    majVerifiee: (Boolean) -> Unit,
) {
    dalvevio.installerMaj(verdict.paquet).onFailure {
        majVerdict(MiseAJourBureau.Verdict.Invalide(it.message ?: "échec"))
    }
    // Cleared after both success and failure.
    majVerifiee(false)
}
