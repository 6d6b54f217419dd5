/*
 * Fetches a Google identity token on the IO dispatcher and returns the Result of connecting the
 * account with it.
 */
package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Connexion Google : obtient le jeton d'identité puis connecte le compte avec celui-ci.
 */
suspend fun connexionGoogleIo(dalvevio: Dalvevio): Result<String> = withContext(Dispatchers.IO) {
    val compte = dalvevio.compte
    val jeton = dalvevio.google.jetonIdentite()
    compte.connecterGoogle(jeton)
}
