/*
 * Builds a live EtatSysteme by running pmset and ioreg through the injected executer and parsing
 * their text. The thermal state comes from the injected function and the hour from the local
 * clock. memoireVive reads sysctl hw.memsize.
 */
package fr.dalvevio.bureau.systeme

import com.sun.jna.NativeLibrary
import fr.dalvevio.bureau.communaute.EtatSysteme
import fr.dalvevio.bureau.communaute.Thermique
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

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
            secteur = secteur,
            batterie = batterie,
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

/*
 * Runs external commands with a time limit, and reads the macOS thermal state through the
 * Objective-C runtime over JNA. executerReel starts the process and drains its standard output on
 * a daemon thread. It returns that text only if the process ends within the delay; otherwise it
 * kills the process and returns an empty string. thermiqueMac looks up NSProcessInfo and its
 * selectors again on every call, sends processInfo and then thermalState, and passes the raw
 * number to thermiqueDepuisEtat. The only state shared between calls is the flag
 * echecThermiqueJournalise, which keeps failure logging to one message.
 */
/**
 * Lance [commande] et renvoie sa sortie standard (UTF-8). Renvoie une chaîne vide
 * si le lancement échoue ou si le processus dépasse [delaiMs] (il est alors tué).
 */
fun executerReel(commande: List<String>, delaiMs: Long = 5000L): String = try {
    // Standard error is discarded, so only standard output can reach the result.
    val p = ProcessBuilder(commande).redirectError(ProcessBuilder.Redirect.DISCARD).start()
    val sortie = StringBuilder()
    // La sortie est lue à part pour que le processus ne bloque pas sur un tube plein.
    val lecteur = Thread {
        try {
            sortie.append(p.inputStream.bufferedReader(Charsets.UTF_8).readText())
        } catch (e: Exception) {
        }
    }.apply {
        // As a daemon, the reader cannot keep the JVM alive if the child never closes its output.
        isDaemon = true
        start()
    }
    if (p.waitFor(delaiMs, TimeUnit.MILLISECONDS)) {
        // The process can exit before the reader has appended its text, so this waits up to the
        // same delay again.
        lecteur.join(delaiMs)
        synchronized(sortie) { sortie.toString() }
    } else {
        p.destroyForcibly()
        ""
    }
} catch (e: Exception) {
    ""
}

/** Traduit `NSProcessInfo.thermalState` ; toute valeur inconnue vaut INCONNU. */
fun thermiqueDepuisEtat(valeur: Long): Thermique = when (valeur) {
    // Both 0 and 1 map to NORMAL; for example, 1 gives NORMAL and 7 gives INCONNU.
    0L, 1L -> Thermique.NORMAL
    2L -> Thermique.SERIEUX
    3L -> Thermique.CRITIQUE
    else -> Thermique.INCONNU
}

/**
 * Pression thermique lue par `NSProcessInfo.thermalState`, via le runtime ObjC
 * (`objc_msgSend`). En cas d'échec, vaut [Thermique.INCONNU] ; l'échec n'est
 * journalisé qu'une fois.
 */
fun thermiqueMac(): Thermique = try {
    NativeLibrary.getInstance("Foundation") // charge Foundation pour que NSProcessInfo soit enregistrée
    val objc = NativeLibrary.getInstance("objc")
    val msgSend = objc.getFunction("objc_msgSend")
    val classe = objc.getFunction("objc_getClass").invokePointer(arrayOf("NSProcessInfo"))
    val selecteur = { nom: String -> objc.getFunction("sel_registerName").invokePointer(arrayOf(nom)) }
    // processInfo is sent to the class pointer, and the object it returns is the receiver of
    // thermalState.
    val info = msgSend.invokePointer(arrayOf(classe, selecteur("processInfo")))
    // thermalState : NSInteger, lu en 64 bits.
    thermiqueDepuisEtat(msgSend.invokeLong(arrayOf(info, selecteur("thermalState"))))
} catch (e: Throwable) {
    // compareAndSet lets only the first failing call print, even when threads fail at the same
    // moment; later failures just return INCONNU.
    if (echecThermiqueJournalise.compareAndSet(false, true)) {
        System.err.println("Sonde thermique indisponible (INCONNU) : $e")
    }
    Thermique.INCONNU
}

/** Vrai dès qu'un échec de la sonde thermique a été journalisé. */
private val echecThermiqueJournalise = AtomicBoolean(false)
