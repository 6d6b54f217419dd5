/*
 * Keeps per-job rates in a bounded queue. Both methods lock the instance, so jobs finishing on
 * different threads can feed the queue while it is being read.
 */
package fr.dalvevio.bureau.communaute

import fr.dalvevio.servant.FinTravail

/**
 * Moyenne glissante du débit (tokens/s) des [taille] derniers travaux
 * réussis.
 */
class DebitGlissant(private val taille: Int = 20) {

    private val mesures = ArrayDeque<Double>()

    @Synchronized
    fun noter(f: FinTravail) {
        if (f.ok && f.jetons > 0 && f.dureeMs > 0) {
            // Example: 500 tokens in 2000 ms gives 250 tokens/s.
            mesures.addLast(f.jetons * 1000.0 / f.dureeMs)
            while (mesures.size > taille) mesures.removeFirst()
        }
    }

    /** Débit moyen glissant en tokens/s, 0 tant qu'aucun travail réussi. */
    @Synchronized
    fun debit(): Int =
        if (mesures.isEmpty()) 0 else Math.round(mesures.average()).toInt()
}
