/*
 * Records each started process. At JVM exit, a shutdown hook (unless disabled) force-kills every
 * recorded process along with its descendants.
 */
package fr.dalvevio.bureau.moteur

import java.util.concurrent.TimeUnit

/**
 * Confinement par hook JVM : à l'arrêt, les processus attachés et leurs descendants
 * sont tués.
 */
class ConfinementMac(crochetArret: Boolean = true) : Confinement {

    private val tenus = mutableListOf<Process>()

    init {
        if (crochetArret) {
            Runtime.getRuntime().addShutdownHook(Thread({ toutArreter() }, "arret-moteur"))
        }
    }

    @Synchronized
    override fun attacher(p: Process) {
        tenus += p
    }

    @Synchronized
    override fun toutArreter() {
        val tous = tenus.flatMap { p -> p.toHandle().descendants().toList() + p.toHandle() }
        tous.forEach { it.destroyForcibly() }
        // Waits up to 5 seconds per process, swallowing timeouts and failures so clear() is always
        // reached.
        tous.forEach { runCatching { it.onExit().get(5, TimeUnit.SECONDS) } }
        tenus.clear()
    }
}
