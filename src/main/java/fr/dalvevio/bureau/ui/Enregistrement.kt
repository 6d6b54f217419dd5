/*
 * One microphone capture: demarrer must come first and may throw LineUnavailableException, and
 * arreter then ends it and returns WAV bytes.
 */
package fr.dalvevio.bureau.ui

import javax.sound.sampled.LineUnavailableException

/**
 * Une capture micro en cours : son démarrage, puis son arrêt qui livre l'audio capturé.
 */
interface Enregistrement {
    @Throws(LineUnavailableException::class)
    fun demarrer()

    /** Arrête la capture et livre l'audio capturé, encapsulé en WAV. */
    fun arreter(): ByteArray
}
