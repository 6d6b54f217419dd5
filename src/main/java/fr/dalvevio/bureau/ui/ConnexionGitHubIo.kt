/*
 * Runs the GitHub device-code sign-in on the IO dispatcher: requests a code, publishes it to
 * codeGitHub, passes its user code to copier, opens its address in the browser, waits for the
 * token, then sets etape to RELAIS and returns the Result of connecting the account.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.MutableState
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.compte.ConnexionGitHub
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * Connexion GitHub par code d'appareil : affiche et copie le code, ouvre la page
 * d'autorisation, attend le jeton puis connecte le compte avec celui-ci.
 */
internal suspend fun connexionGitHubIo(
    dalvevio: Dalvevio,
    codeGitHub: MutableState<ConnexionGitHub.Code?>,
    etape: MutableState<EtapeGitHub?>,
): Result<String> = withContext(Dispatchers.IO) {
    val code = dalvevio.github.demanderCode()
    codeGitHub.value = code
    // Sans presse-papiers (session sans affichage), le code reste à l'écran : la connexion continue.
    runCatching { copier(code.codeUtilisateur) }
    dalvevio.ouvrirNavigateur(URI(code.adresse))
    val jeton = dalvevio.github.attendreJeton(code)
    // L'écran a pu être quitté pendant l'attente du jeton.
    currentCoroutineContext().ensureActive()
    // Set only after the cancellation check, so the relay step is never shown once the screen has
    // been left.
    etape.value = EtapeGitHub.RELAIS
    dalvevio.compte.connecterGitHub(jeton)
}
