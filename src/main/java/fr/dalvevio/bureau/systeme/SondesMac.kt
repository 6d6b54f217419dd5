/*
 * Builds a live EtatSysteme by running pmset and ioreg through the injected executer and parsing
 * their text. The thermal state comes from the injected function and the hour from the local
 * clock. memoireVive reads sysctl hw.memsize.
 */
package fr.dalvevio.bureau.systeme

import fr.dalvevio.bureau.communaute.EtatSysteme
import fr.dalvevio.bureau.communaute.Thermique
import java.time.LocalTime

/**
 * Les sondes Mac réelles : des commandes système parsées. L'exécution passe par une fonction
 * injectée (testable).
 */
class SondesMac(
    private val executer: (List<String>) -> String,
    private val thermique: () -> Thermique,
) : Sondes {
    override fun etat(): EtatSysteme {
        val (secteur, batterie) = alimentation(executer(listOf("/usr/bin/pmset", "-g", "batt")))
        return EtatSysteme(
            surSecteur = secteur,
            batteriePct = batterie,
            inactifMs = inactifMs(executer(listOf("/usr/sbin/ioreg", "-c", "IOHIDSystem"))),
            thermique = thermique(),
            heure = LocalTime.now(),
        )
    }

    /**
     * Output that does not parse as a number gives 0 rather than an error.
     */
    override fun memoireVive(): Long = executer(listOf("/usr/sbin/sysctl", "-n", "hw.memsize")).trim().toLongOrNull() ?: 0L

    /** Le composant idle de l'IOHIDSystem (en nanosecondes) → millisecondes. */
    internal fun inactifMs(ioreg: String): Long {
        // A missing HIDIdleTime reads as 0 ms idle; e.g. 2500000000 ns gives 2500 ms.
        val ns = Regex("\"HIDIdleTime\"\\s*=\\s*(\\d+)").find(ioreg)?.groupValues?.get(1)?.toLongOrNull() ?: return 0L
        return ns / 1_000_000
    }

    /** secteur ? « AC Power » (sinon Battery Power) ; batterie % = le pourcentage déclaré, s'il y en a. */
    internal fun alimentation(pmset: String): Pair<Boolean, Int?> {
        val secteur = pmset.contains("AC Power")
        // Takes the first number of one to three digits before %, e.g. "85%" gives 85. Output with
        // no percentage gives null.
        val pct = Regex("(\\d{1,3})%").find(pmset)?.groupValues?.get(1)?.toIntOrNull()
        return secteur to pct
    }

    companion object {
        fun reelles() = SondesMac(::executerReel, ::thermiqueMac)
    }
}
