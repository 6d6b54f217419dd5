/*
 * Runs the Apple sign-in loop: each pass either sleeps or waits for a typed code, then queries the
 * account client on Dispatchers.IO and reacts to its answer. The shared MutableState carries
 * prompts to the UI, and once it is non-null every later pass waits for input instead of polling.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.MutableState
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.compte.ClientCompte
import fr.dalvevio.bureau.compte.ConnexionApple
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Connexion Apple via la page du relais.
 *
 * Ouvre le navigateur sur la page de connexion avec un nouvel état, puis
 * interroge `connecterAppleWeb` jusqu'à la connexion, pendant au plus
 * 10 minutes. Si un code de confirmation est demandé, attend sa saisie.
 * Voir [ConnexionApple].
 */
internal suspend fun attendreConnexionApple(
    codesApple: Channel<String>,
    dalvevio: Dalvevio,
    demandeCodeApple: MutableState<String?>,
): Result<String> {
    val etat = ConnexionApple.nouvelEtat()
    // Drops codes left over from an earlier attempt, so the first receive only sees codes typed
    // for this state.
    while (codesApple.tryReceive().isSuccess) { /* purge */ }
    demandeCodeApple.value = null // un nouvel essai recommence par l'attente, pas par la saisie
    dalvevio.ouvrirNavigateur(ConnexionApple.adresse(dalvevio.relais.adresse, etat))

    // The deadline is 600,000 ms, i.e. 10 minutes, and every wait below is bounded by what remains
    // of it.
    val limite = System.currentTimeMillis() + 600_000
    var code: String? = null
    var redemandeCode = false
    while (System.currentTimeMillis() < limite) {
        if (demandeCodeApple.value == null) delay(7000L) // aucun code demandé : nouvel essai périodique
        else {
            // If the deadline passes before a code arrives, the null result breaks out to the
            // expiry failure.
            code = withTimeoutOrNull(limite - System.currentTimeMillis()) {
                recevoirCodeApple(codesApple) // attend le code saisi
            } ?: break
        }
        val retour = withContext(Dispatchers.IO) {
            connecterAppleWeb(dalvevio, etat, code)
        }.getOrElse { return Result.failure(it) }
        when (retour) {
            is ClientCompte.RetourApple.Connecte -> return Result.success(retour.login)
            ClientCompte.RetourApple.CodeRequis -> {
                redemandeCode = true
                demandeCodeApple.value =
                    "Saisis le code de confirmation affiché par la page, après la connexion Apple."
            }
            ClientCompte.RetourApple.CodeFaux ->
                demandeCodeApple.value = "Code faux : vérifie-le et saisis-le de nouveau."
            // Attente after a code was once requested ends in failure; before that it only means
            // polling again.
            ClientCompte.RetourApple.Attente ->
                if (redemandeCode) return Result.failure(
                    IllegalStateException(
                        "Connexion Apple annulée (trop de codes faux) : recommence."
                    )
                )
        }
    }
    return Result.failure(
        IllegalStateException("Connexion Apple expirée : recommence."),
    )
}
