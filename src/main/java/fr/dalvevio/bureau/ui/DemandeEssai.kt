/*
 * Asks the community trial service for a reply to texte and returns its final Reponse. Each text
 * handed to the callback replaces the message at index i.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.snapshots.SnapshotStateList
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.compte.EssaiCommunaute
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DemandeEssai(
        private val dalvevio: Dalvevio,
        private val texte: String,
        private val portee: CoroutineScope,
        private val i: Int,
        private val messages: SnapshotStateList<MessageEssai>,
) : suspend (CoroutineScope) -> EssaiCommunaute.Reponse {
    override suspend fun invoke(porteeBloc: CoroutineScope): EssaiCommunaute.Reponse {
        val essaiCommunaute = dalvevio.essaiCommunaute
        return essaiCommunaute.demander(texte, 512) { t ->
            portee.launch {
                // The list may have shrunk before this coroutine runs, so out-of-range updates are
                // dropped instead of throwing; a piece that runs after the final answer (which carries
                // its mesure label) leaves that answer in place.
                if (i < messages.size && messages[i].mesure == null) {
                    messages[i] = MessageEssai("assistant", t)
                }
            }
        }
    }
}
