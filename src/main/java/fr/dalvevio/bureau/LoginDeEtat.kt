/*
 * Maps each account state from the source flow to the login of the connected account.
 */
package fr.dalvevio.bureau

import fr.dalvevio.bureau.compte.EtatCompte
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Le login du compte connecté, lu dans l'état du compte (null sinon). */
internal class LoginDeEtat(private val source: Flow<EtatCompte>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every state other than CONNECTE yields null, so each upstream state produces exactly one
        // emission.
        source.collect { collector.emit((it as? EtatCompte.CONNECTE)?.login) }
    }
}
