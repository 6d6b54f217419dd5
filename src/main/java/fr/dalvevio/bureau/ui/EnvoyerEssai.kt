/*
 * Bundles everything a send needs into one zero-argument callable, so the UI can hold a single
 * object and trigger it later. Invoking it forwards every captured value unchanged to envoyer,
 * which works on the shared message list and the MutableState holders for input, image, busy flag,
 * error and reload flag.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.coeur.Variante
import kotlinx.coroutines.CoroutineScope

internal class EnvoyerEssai(
        private val messages: SnapshotStateList<MessageEssai>,
        private val choisi: String?,
        private val portee: CoroutineScope,
        private val variante: Variante,
        private val saisie: MutableState<String>,
        private val image: MutableState<Pair<String, String>?>,
        private val occupe: MutableState<Boolean>,
        private val erreur: MutableState<String?>,
        private val dalvevio: Dalvevio,
        private val rechargeEssai: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        envoyer(messages, choisi, portee, variante, saisie, image, occupe, erreur, dalvevio, rechargeEssai)
    }
}
