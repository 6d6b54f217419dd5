/*
 * Suspending handler for a finished dictation. With no recording it sets an error message;
 * otherwise it runs an engine block through avecMoteur that transcribes the audio and appends the
 * text to the input.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.MutableState
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.coeur.Variante
import kotlinx.coroutines.CoroutineScope

internal class EnvoiDictee(
        private val wav: ByteArray?,
        private val erreur: MutableState<String?>,
        private val saisie: MutableState<String>,
        private val variante: Variante,
        private val portee: CoroutineScope,
        private val occupe: MutableState<Boolean>,
        private val dalvevio: Dalvevio,
        private val rechargeEssai: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(porteeBloc: CoroutineScope) {
        if (wav == null) {
            erreur.value = "Dictée perdue (micro)."
        } else {
            // Appending keeps text typed earlier, and trim drops the leading space when the input
            // was empty, so "" plus "bonjour" gives "bonjour", not " bonjour".
            avecMoteur(variante, portee, occupe, erreur, dalvevio, rechargeEssai, bloc = { a -> saisie.value = (saisie.value + " " + ClientEssai.transcrire(a, wav)).trim() })
        }
    }
}
