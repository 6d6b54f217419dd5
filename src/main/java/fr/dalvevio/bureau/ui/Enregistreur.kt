/*
 * Records the microphone as 16 kHz mono signed 16-bit little-endian PCM. A daemon thread copies
 * line reads into a buffer shared under its own lock until the volatile actif flag drops. arreter
 * stops that loop and wraps the bytes in WAV.
 */
package fr.dalvevio.bureau.ui

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.LineUnavailableException
import javax.sound.sampled.TargetDataLine

/**
 * Capture le micro (format 16 kHz, mono, PCM 16 bits signé) dans un tampon, jusqu'à l'arrêt.
 * L'audio est borné à [MAX] octets (~120 s).
 */
internal class Enregistreur : Enregistrement {
    private val format = AudioFormat(16_000f, 16, 1, true, false)
    /**
     * Obtained at construction, so a missing matching line fails here, before demarrer.
     */
    private val ligne: TargetDataLine = AudioSystem.getTargetDataLine(format)
    private val donnees = ByteArrayOutputStream()

    @Volatile private var actif = false
    private var fil: Thread? = null

    /** Ouvre la ligne micro et lance la capture dans un fil dédié. */
    @Throws(LineUnavailableException::class)
    override fun demarrer() {
        ligne.open(format)
        ligne.start()
        actif = true
        fil = Thread({
            val tampon = ByteArray(4096)
            while (actif) {
                val lu = ligne.read(tampon, 0, tampon.size)
                if (lu > 0) synchronized(donnees) {
                    // The check runs before writing, so the buffer may pass MAX by up to 4095
                    // bytes, and later audio is dropped.
                    if (donnees.size() < MAX) donnees.write(tampon, 0, lu)
                }
            }
        }, "dalvevio-micro").apply { isDaemon = true; start() }
    }

    /** Arrête la capture et l'encapsule en WAV. */
    override fun arreter(): ByteArray {
        // Clearing the flag first lets the loop exit once stop and close unblock read.
        actif = false
        ligne.stop()
        ligne.close()
        fil?.join(1_000)
        val pcm = synchronized(donnees) { donnees.toByteArray() }
        val sortie = ByteArrayOutputStream()
        // Frame count is bytes divided by the 2-byte frame size, e.g. 3,840,000 bytes gives
        // 1,920,000 frames, or 120 s.
        AudioSystem.write(
            AudioInputStream(ByteArrayInputStream(pcm), format, (pcm.size / format.frameSize).toLong()),
            AudioFileFormat.Type.WAVE,
            sortie,
        )
        return sortie.toByteArray()
    }

    companion object {
        /** Taille max tamponnée (~120 s à 16 kHz, 16 bits, mono). */
        const val MAX = 16_000 * 2 * 120
    }
}
