/*
 * Runs a block against engine access for one variant inside an ordonnanceur app section, flagging
 * first whether the engine must reload. avecMoteur launches it on Dispatchers.IO in the screen's
 * scope, holding the busy flag and catching the failure as the error text.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.MutableState
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.moteur.AccesMoteur
import fr.dalvevio.coeur.Variante
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lance [bloc] sur le moteur local servant [variante], hors du fil de l'interface : [occupe] tient
 * le temps de l'appel, [rechargeEssai] dit si le modèle se charge, [erreur] reçoit l'échec.
 */
internal fun avecMoteur(
    variante: Variante,
    portee: CoroutineScope,
    occupe: MutableState<Boolean>,
    erreur: MutableState<String?>,
    dalvevio: Dalvevio,
    rechargeEssai: MutableState<Boolean>,
    bloc: suspend (AccesMoteur) -> Unit,
) {
    occupe.value = true
    erreur.value = null
    portee.launch {
        try {
            // Les appels au moteur bloquent (HTTP, lecture du son) : jamais sur le fil de l'interface.
            withContext(Dispatchers.IO, AvecMoteurBloc(dalvevio, variante, bloc, rechargeEssai))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            erreur.value = e.message ?: e.toString()
        } finally {
            occupe.value = false
            rechargeEssai.value = false
        }
    }
}

internal class AvecMoteurBloc(
        private val dalvevio: Dalvevio,
        private val variante: Variante,
        private val bloc: suspend (AccesMoteur) -> Unit,
        private val rechargeEssai: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(porteeBloc: CoroutineScope) {
        // use closes the section even when bloc throws.
        dalvevio.ordonnanceur.entrerApp().use {
            val moteur = dalvevio.moteur
            // The engine must (re)load when it doesn't already hold this variant
            rechargeEssai.value = moteur?.charge() != variante.id
            // The flag is set before bloc runs, so it is visible for the whole call.
            bloc(dalvevio.accesMoteur(variante))
        }
    }
}
