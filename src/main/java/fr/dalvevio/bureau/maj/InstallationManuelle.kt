/*
 * Allows only one install at a time, using a `Mutex` that `tryLock` takes without waiting and only
 * the running coroutine releases. The process quits only when the install returns success.
 */
package fr.dalvevio.bureau.maj

import java.io.IOException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex

/**
 * Lance une installation manuelle à la fois ; quitte l'application
 * quand l'installation réussit.
 */
class InstallationManuelle(
    private val portee: CoroutineScope,
    private val quitter: () -> Unit,
) {
    private val verrou = Mutex()

    fun lancer(installer: suspend () -> Result<Unit>): Deferred<Result<Unit>> {
        // A second call made while one is running does not wait; it gets an already-completed
        // `Deferred` holding the failure.
        if (!verrou.tryLock()) {
            return CompletableDeferred(
                Result.failure(IOException("Une installation est déjà en cours.")),
            )
        }

        // `ATOMIC` start means the coroutine body runs even if the scope is cancelled before it
        // starts. The `finally` therefore always releases the lock taken above.
        return portee.async(start = CoroutineStart.ATOMIC) {
            try {
                val resultat = installer()
                if (resultat.isSuccess) {
                    // Succès : Dalvevio se ferme pour laisser place à l'installeur.
                    quitter()
                }
                resultat
            } finally {
                verrou.unlock()
            }
        }
    }
}
