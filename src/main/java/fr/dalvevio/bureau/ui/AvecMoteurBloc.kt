/*
 * Runs a block against engine access for one variant inside an ordonnanceur app section, flagging
 * first whether the engine must reload.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.MutableState
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.moteur.AccesMoteur
import fr.dalvevio.coeur.Variante
import kotlinx.coroutines.CoroutineScope

internal class AvecMoteurBloc(
        private val dalvevio: Dalvevio,
        private val variante: Variante,
        private val bloc: suspend (AccesMoteur) -> Unit,
        private val rechargeEssai: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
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
