/*
 * Runs an external command with stderr merged into stdout, draining output on a daemon thread so a
 * full pipe cannot block the child while the caller waits under a timeout.
 */
package fr.dalvevio.bureau.maj

import java.util.concurrent.TimeUnit

/**
 * Lance une commande externe avec un délai maximal : la sortie est lue pendant l'attente, et la
 * commande (avec ses descendants) est tuée si le délai est dépassé.
 * Retourne code + sortie (plafonnée à 65536 caractères) ; -1 en cas de délai dépassé ou d'échec de lancement.
 */
internal fun executerCommande(commande: List<String>, delaiMs: Long = 120_000): Pair<Int, String> {
    return try {
        val p = ProcessBuilder(commande).redirectErrorStream(true).start()
        // Closing stdin at once means a child that reads input sees end of stream instead of
        // hanging.
        p.outputStream.close()
        val sortie = StringBuffer()
        val lecteur = Thread {
            try {
                val r = p.inputStream.bufferedReader()
                val tampon = CharArray(8192)
                while (true) {
                    val n = r.read(tampon)
                    if (n < 0) break
                    // Appending only what fits keeps the buffer at 65536 characters at most, while
                    // reading continues so the child never blocks; with 65000 stored and n = 8192,
                    // only 536 are kept.
                    if (sortie.length < 65536) sortie.append(tampon, 0, minOf(n, 65536 - sortie.length))
                }
            } catch (e: Exception) { /* flux interrompu à la destruction */ }
        }
        lecteur.isDaemon = true
        lecteur.start()
        if (p.waitFor(delaiMs, TimeUnit.MILLISECONDS)) {
            lecteur.join(2_000)
            p.exitValue() to sortie.toString()
        } else {
            // Descendants are killed too, so processes started by the command do not outlive the
            // timeout.
            p.descendants().forEach { it.destroyForcibly() }
            p.destroyForcibly()
            -1 to "délai dépassé (${delaiMs / 1000} s) : ${commande.firstOrNull()}"
        }
    } catch (e: Exception) {
        -1 to "lancement impossible : ${e.message}"
    }
}
