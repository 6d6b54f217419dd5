/*
 * Runs a variant trial on the Dalvevio engine, serialised through Dalvevio's exclusive mutex.
 */
package fr.dalvevio.bureau

import fr.dalvevio.coeur.Variante
import java.io.File
import kotlinx.coroutines.sync.withLock

/**
 * Fait essayer une variante au moteur, sous le verrou exclusif de Dalvevio ;
 * false s'il n'y a pas de moteur.
 */
internal class EssaiDalvevio(private val dalvevio: Dalvevio) {

    suspend operator fun invoke(v: Variante, dossier: File): Boolean {
        // The engine is read once before locking, so a missing engine returns false without
        // waiting on the mutex.
        val moteur = dalvevio.moteur ?: return false
        return dalvevio.exclusif.withLock {
            moteur.essayer(v, dossier, dalvevio::occupe)
        }
    }
}
