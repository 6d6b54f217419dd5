/*
 * Forwards a state and optional code to the account client's Apple web sign-in.
 */
package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.compte.ClientCompte

internal suspend fun connecterAppleWeb(dalvevio: Dalvevio, etat: String, code: String?): Result<ClientCompte.RetourApple> =
    dalvevio.compte.connecterAppleWeb(etat, code)
