/*
 * Checks `actif` only every ten minutes, so the engine may keep running up to ten minutes after
 * activity ends.
 */
package fr.dalvevio.bureau.moteur

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

/** Attend par tours de dix minutes ; au premier tour où [actif] répond faux, arrête le moteur sous le verrou. */
internal suspend fun MoteurBureau.tacheVeille(actif: () -> Boolean) {
    while (true) {
        delay(MoteurBureau.VEILLE_MS)
        if (!actif()) break
    }
    verrou.withLock { arreterEnFond() }
}
