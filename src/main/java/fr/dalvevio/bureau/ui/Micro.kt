/*
 * Opens a recording on a background daemon thread and stops it on another, with both coordinated
 * by a generation counter under a lock. demarrer takes a new generation, and its opening thread
 * stores the recording in courant only if that generation is still current. arreter also advances
 * the generation, so an opening that is still running is closed as soon as it finishes, and its
 * failure is dropped. Callbacks run on worker threads, except wav(null), which runs on the
 * caller's thread when nothing is open.
 */
package fr.dalvevio.bureau.ui

/**
 * L'arrêt explicite ne doit pas partir à la course avec une ouverture encore
 * en cours. Le jeton de génération borne les deux sens : une ouverture
 * dépassée est refermée aussitôt, et son échec n'est pas signalé.
 */
internal class Micro(
    private val creer: () -> Enregistrement,
) {
    private val verrou = Any()
    private var courant: Enregistrement? = null
    private var generation: Long = 0

    fun demarrer(
        ouvert: () -> Unit,
        echec: (Throwable) -> Unit,
    ) {
        // A later demarrer or arreter makes this g stale. For example, demarrer takes g=1, then
        // arreter raises the generation to 2 before the opening ends, so the opened recording is
        // stopped and ouvert is never called.
        val g = synchronized(verrou) {
            generation += 1
            generation
        }
        fil("dalvevio-micro-ouverture") {
            val ouverture = runCatching {
                creer().also { it.demarrer() }
            }
            ouverture.fold(
                onSuccess = { enregistrement ->
                    val encoreDemande = synchronized(verrou) {
                        (g == generation).also { if (it) courant = enregistrement }
                    }
                    if (encoreDemande) ouvert() else runCatching { enregistrement.arreter() }
                },
                onFailure = { erreur ->
                    val encoreDemande = synchronized(verrou) { g == generation }
                    if (encoreDemande) echec(erreur)
                },
            )
        }
    }

    fun arreter(wav: (ByteArray?) -> Unit = {}) {
        val enregistrement = synchronized(verrou) {
            // This increment stops any opening still in flight from installing itself in courant
            // after this stop.
            generation += 1
            courant.also { courant = null }
        }
        if (enregistrement == null) {
            wav(null)
            return
        }
        fil("dalvevio-micro-arret") {
            // If the stop throws, runCatching turns it into null, and wav receives null.
            wav(runCatching { enregistrement.arreter() }.getOrNull())
        }
    }

    private fun fil(nom: String, bloc: () -> Unit): Thread =
        Thread(bloc, nom).apply {
            // Daemon threads do not keep the JVM alive.
            isDaemon = true
            start()
        }
}
