/*
 * Entry point: with --sondes it prints the probe readings and returns. Otherwise it resolves the
 * data root, takes a single-instance lock, logs uncaught exceptions, starts Dalvevio and runs its
 * interface. The finally block stops Dalvevio if it was built, releases the lock and exits with 0 or
 * 1.
 */
package fr.dalvevio.bureau

import fr.dalvevio.bureau.maj.MisesAJour
import fr.dalvevio.bureau.systeme.sondesPourCeSysteme
import fr.dalvevio.bureau.ui.lancerInterface
import java.io.File
import kotlin.system.exitProcess

/**
 * Point d'entrée : `--sondes` imprime les lectures des sondes, sinon Dalvevio démarre avec son
 * interface.
 */
fun main(args: Array<String>) {
    if ("--sondes" in args) {
        afficherSondes()
        return
    }

    // Réglages AWT propres à macOS.
    System.setProperty("apple.awt.enableTemplateImages", "true")
    System.setProperty("apple.awt.application.name", "Dalvevio")

    val systeme = MisesAJour.systemeCourant()
    val home = System.getProperty("user.home")
    val env = System.getenv()
    val racine = Dossiers.racine(systeme, home, env)

    // Une seule instance à la fois.
    val verrou = VerrouInstance(File(racine, "dalvevio.verrou"))
    // A second instance exits with code 0 before opening the log or building Dalvevio.
    if (!verrou.prendre()) {
        System.err.println("Dalvevio est déjà ouvert : cette seconde instance s'arrête.")
        exitProcess(0)
    }
    val journal = Journal(File(racine, "dalvevio.log"))
    Thread.setDefaultUncaughtExceptionHandler { fil, e ->
        journal.ecrire("Erreur non rattrapée dans ${fil.name} : ${e.javaClass.name}")
    }

    var code = 0
    var dalvevio: Dalvevio? = null
    try {
        val demarree = Dalvevio(racine, verrou, journal)
        dalvevio = demarree
        val quitter: () -> Unit = {
            Thread({
                // Arrête Dalvevio hors du fil appelant, puis quitte.
                demarree.arreter()
                exitProcess(0)
            }, "dalvevio-quitter").start()
        }
        demarree.demarrer(quitter)
        demarree.lancerInterface("--fond" in args, quitter)
    } catch (t: Throwable) {
        // Any Throwable, even an Error, is logged by class name only and sets the exit code to 1.
        code = 1
        journal.ecrire("Dalvevio s'arrête sur une erreur : ${t.javaClass.name}")
    } finally {
        dalvevio?.arreter()
        verrou.liberer()
        // Reaching here ends the JVM once lancerInterface returns, whatever other threads are
        // still running.
        exitProcess(code)
    }
}

/**
 * `--sondes` : imprime les lectures des sondes de ce système.
 */
private fun afficherSondes() {
    val sondes = sondesPourCeSysteme()
    val etat = sondes.etat()
    println("inactif : ${etat.inactifMs} ms")
    println("secteur : ${etat.secteur}, batterie : ${etat.batterie ?: "?"} %")
    println("thermique : ${etat.thermique}")
    // Dividing by 1 shl 30 gives whole gibibytes, truncated, so 3.5 GiB of memory prints 3.
    println("mémoire : ${sondes.memoireVive() / (1L shl 30)} Gio (${sondes.memoireVive()} octets)")
}
