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
import fr.dalvevio.bureau.activite.ActiviteBureau
import fr.dalvevio.coeur.Variante
import kotlinx.coroutines.CoroutineScope

internal class EnvoyerEssai(
        private val messages: SnapshotStateList<MessageEssai>,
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
        envoyer(messages, portee, variante, saisie, image, occupe, erreur, dalvevio, rechargeEssai)
    }
}

/**
 * Envoie au modèle local la saisie avec l'image jointe : la question
 * rejoint la conversation, puis la réponse arrive avec sa mesure, notée aussi comme vitesse du niveau.
 */
internal fun envoyer(
    messages: SnapshotStateList<MessageEssai>,
    portee: CoroutineScope,
    variante: Variante,
    saisie: MutableState<String>,
    image: MutableState<Pair<String, String>?>,
    occupe: MutableState<Boolean>,
    erreur: MutableState<String?>,
    dalvevio: Dalvevio,
    rechargeEssai: MutableState<Boolean>,
) {
    val texte = saisie.value.trim()
    val photo = image.value?.second
    // Rien à envoyer, ou une réponse encore attendue.
    if (occupe.value || texte.isEmpty() && photo == null) return
    messages.add(MessageEssai("user", texte, photo))
    saisie.value = ""
    image.value = null
    avecMoteur(variante, portee, occupe, erreur, dalvevio, rechargeEssai) { a ->
        val r = ClientEssai.discuter(a, messages.toList())
        r.timings?.let { dalvevio.noterVitesse(it, variante) }
        val mesure = listOfNotNull(
            r.entree?.let { "${nombre(it)} jetons lus" },
            r.sortie?.let { "${nombre(it)} écrits" },
            r.timings?.ecritureJetonsS?.let(ActiviteBureau::jetonsS),
        ).joinToString(" · ")
        messages.add(MessageEssai("assistant", r.texte, mesure = mesure.ifEmpty { null }))
    }
}
