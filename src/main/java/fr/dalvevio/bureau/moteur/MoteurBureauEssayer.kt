/*
 * Asks the engine a question under another alias on the IO dispatcher, reusing the current access;
 * returns false when there is no access.
 */
package fr.dalvevio.bureau.moteur

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Essaie le moteur sous [alias] en lui posant une question.
 */
suspend fun MoteurBureau.essayer(alias: String): Boolean {
    val a = (acces ?: return false).copy(alias = alias)
    return withContext(Dispatchers.IO) { poserQuestion(a) }
}
