/*
 * Counts foreground apps to decide how many GPU places the community may use, and notifies
 * listeners on each change. Closing an entrerApp handle undoes its count once.
 */
package fr.dalvevio.bureau.communaute

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Priorité au propriétaire : si une app de l'écosystème est au premier plan, la
 * communauté lui cède une place GPU. Les fenêtres de l'app le déclarent via
 * [entrerApp] ; les écouteurs sont prévenus à chaque changement.
 */
class Ordonnanceur(private val places: Int) {
    /**
     * Counts open entrerApp handles; above zero, one place is reserved, e.g. places 2 gives 1 and
     * places 0 stays 0.
     */
    private val apps = AtomicInteger(0)
    private val ecouteurs = CopyOnWriteArrayList<() -> Unit>()

    /** Une app entre au premier plan : à fermer à sa fermeture. */
    fun entrerApp(): AutoCloseable {
        apps.incrementAndGet()
        prevenir()
        // Makes close idempotent, so a repeated close decrements only once.
        val ferme = AtomicBoolean(false)
        return AutoCloseable {
            if (ferme.compareAndSet(false, true)) {
                apps.decrementAndGet()
                prevenir()
            }
        }
    }

    /** Places pour la communauté MAINTENANT (réserve d'une si une app est devant). */
    fun placesCommunaute(): Int = (if (apps.get() > 0) places - 1 else places).coerceAtLeast(0)

    /** Avertit à chaque changement. */
    fun surChangement(f: () -> Unit): AutoCloseable {
        ecouteurs.add(f)
        return AutoCloseable { ecouteurs.remove(f) }
    }

    /**
     * runCatching keeps one failing listener from stopping the others.
     */
    private fun prevenir() = ecouteurs.forEach { runCatching { it() } }
}
