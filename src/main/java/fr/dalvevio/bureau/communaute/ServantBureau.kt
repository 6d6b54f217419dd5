/*
 * Runs a ServantRelais under the desk's conditions and publishes its state to a StateFlow, opening
 * places only while the decision is to serve. Three daemon threads cooperate: one runs the servant
 * loop, one re-evaluates conditions every periodeMs, and one drains a signal queue fed by
 * scheduler changes and job-end callbacks. The instance monitor guards the day counters, the pause
 * and each publication, while arret is volatile so threads can test it without the lock. Nothing
 * runs until demarrer is called, and arreter is final: the signal thread keeps draining until no
 * job is in progress, then releases the wake lock.
 */
package fr.dalvevio.bureau.communaute

import fr.dalvevio.bureau.materiel.Profil
import fr.dalvevio.bureau.systeme.AntiVeille
import fr.dalvevio.bureau.systeme.Sondes
import fr.dalvevio.servant.Capacite
import fr.dalvevio.servant.FinTravail
import fr.dalvevio.servant.ServantRelais
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Câblage de la boucle communautaire : elle fait tourner le [ServantRelais] selon les conditions du bureau
 * (ordonnanceur, compte, modèle, pause) et expose son état à la façade. Conditions évaluées périodiquement et à
 * chaque changement de l'ordonnanceur. Thread-safe.
 *
 * @param servant Le moteur du Servant.
 * @param ordonnanceur Source des places disponibles et des changements.
 * @param sondes Lecture de l'état du système.
 * @param antiVeille Garde le CPU éveillé pendant le service.
 * @param reglages Réglages vivants de la communauté (places, etc.).
 * @param periodeMs Période d'évaluation des conditions.
 * @param compte Indique si un compte est relié.
 * @param modele Indique si le modèle est prêt.
 * @param horloge Source de temps (injectable).
 * @param zone Fuseau du jour (injectable).
 * @param journal Journal (injectable).
 */
class ServantBureau(
    private val servant: ServantRelais,
    private val ordonnanceur: Ordonnanceur,
    private val sondes: Sondes,
    private val antiVeille: AntiVeille,
    private val reglages: () -> ReglagesCommunaute,
    private val periodeMs: Long = 5000,
    private val compte: () -> Boolean = { true },
    private val modele: () -> Boolean = { true },
    private val horloge: () -> Long = { System.currentTimeMillis() },
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val journal: (String) -> Unit = { System.err.println(it) },
) {
    // Fed by every job end, outside the lock, and read by capacite when announcing throughput to
    // the network.
    val debit = DebitGlissant()

    // Daily counters for the local day in zone; jetonsJour is passed to Conditions.decider, and
    // both are reset when the day changes.
    private var jour: LocalDate = jourDe(horloge())
    private var servisJour = 0
    private var jetonsJour = 0L

    // Until the first evaluation, the published state is off (ETEINTE) with every count at zero.
    private val _etat = MutableStateFlow(EtatCommunaute(Decision.Attendre(Raison.ETEINTE), 0, 0, 0, 0))
    val etat: StateFlow<EtatCommunaute> = _etat.asStateFlow()

    private fun jourDe(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone).toLocalDate()

    // Callers hold the lock. A job ending just after local midnight resets the counters first, so
    // it counts toward the new day.
    private fun changerDeJour() {
        val aujourdhui = jourDe(horloge())
        if (aujourdhui != jour) {
            jour = aujourdhui
            servisJour = 0
            jetonsJour = 0
        }
    }

    // File des signaux traités par le fil dédié.
    private val signaux = LinkedBlockingQueue<Signal>()

    // Every job adds its tokens, but only a job with ok set raises servisJour; the signal sent
    // afterward lets the signal thread refresh the wake lock and the published count.
    init {
        servant.surFin { f: FinTravail ->
            debit.noter(f)
            synchronized(this) {
                changerDeJour()
                if (f.ok) servisJour++
                jetonsJour += f.jetons
            }
            // Signale la fin au fil des signaux, avec le décompte vu à cet instant.
            signaux.put(Signal.Fin(servant.enCours))
        }
    }

    /** Capacité annoncée au réseau, ou null si le bureau n'a pas de profil. */
    fun capacite(profil: Profil?): Capacite? =
        profil?.let { Capacite(variante = it.variante, debit = debit.debit(), places = it.places) }

    /** Pause jusqu'à l'instant donné (null = aucune pause). */
    @Synchronized
    fun pause(jusqua: Long?) {
        pauseJusqua = jusqua
    }

    // The handle is closed by arreter; each scheduler change only enqueues a signal, so the
    // scheduler's thread never takes this lock.
    private val inscription = ordonnanceur.surChangement { signaux.put(Signal.Changement) }

    /** Lit l'état, décide, applique au servant et publie. Sérialisé. */
    fun evaluer() {
        // The probes are read outside the lock so a slow read does not block other callers; arret
        // is checked again inside because arreter may run in between. A failed read yields waiting
        // with reason UTILISATION.
        if (arret) return
        val systeme = try {
            sondes.etat()
        } catch (_: Exception) {
            null
        }

        synchronized(this) {
            if (arret) return
            changerDeJour()
            val decision = if (systeme == null) {
                Decision.Attendre(Raison.UTILISATION)
            } else {
                Conditions.decider(
                    e = systeme,
                    r = reglages(),
                    pauseJusqua = pauseJusqua,
                    jetonsJour = jetonsJour,
                    maintenant = horloge(),
                    compte = compte(),
                    modele = modele(),
                )
            }
            appliquer(decision)
        }
    }

    @Synchronized
    private fun appliquer(decision: Decision) {
        if (arret) return
        // Places ouvertes : celles de l'ordonnanceur, bornées par les réglages, jamais négatives.
        val places =
            if (decision == Decision.Servir) {
                // Example: the scheduler offers 3 and the settings allow 2, giving 2; a scheduler
                // value of -1 gives 0.
                ordonnanceur.placesCommunaute().coerceAtMost(reglages().places).coerceAtLeast(0)
            } else {
                0
            }
        // A failure to set places is ignored so the wake lock and the published state are still
        // updated.
        runCatching { servant.permettre(places) }
        veille(decision)
        val ancien = _etat.value
        // Logging only when the decision or the place count changes keeps periodic re-evaluation
        // from repeating the same line.
        if (ancien.decision != decision || ancien.places != places) {
            journal(
                "Communauté : " +
                    if (decision is Decision.Attendre) "en attente (${decision.raison})" else "service, $places place(s)",
            )
        }
        publier(decision, places)
    }

    // Tient le CPU éveillé tant qu'on sert ou qu'un service est en cours ; à l'arrêt, ne relâche qu'une fois
    // tous les services terminés.
    @Synchronized
    private fun veille(decision: Decision) {
        // After stop, the lock is released only at zero jobs in progress; otherwise it is released
        // when not serving and nothing is in progress, and held in every other case.
        val enCours = servant.enCours
        runCatching {
            if (arret) {
                if (enCours == 0) {
                    antiVeille.relacher()
                }
            } else if (decision != Decision.Servir && enCours <= 0) {
                antiVeille.relacher()
            } else {
                antiVeille.tenir()
            }
        }
    }

    private sealed interface Signal {
        data object Changement : Signal

        data class Fin(val vu: Int) : Signal
    }

    // The one-second poll lets the loop re-test its exit condition even when no signal arrives.
    private fun traiterSignaux() {
        do {
            val s =
                try {
                    signaux.poll(1, TimeUnit.SECONDS)
                } catch (_: InterruptedException) {
                    return
                }
            when (s) {
                // A scheduler change re-applies the last decision with fresh places, without
                // reading the probes again.
                Signal.Changement -> appliquer(_etat.value.decision)
                // Attend (au plus 1 s) que le décompte du servant retombe sous la valeur vue à la fin.
                is Signal.Fin -> {
                    val limite = System.currentTimeMillis() + 1000
                    // Example: vu = 2 means two jobs were counted as in progress at the callback;
                    // the loop waits until the count falls to 1 or one second passes.
                    while (servant.enCours >= s.vu && System.currentTimeMillis() < limite) {
                        try {
                            Thread.sleep(5)
                        } catch (_: InterruptedException) {
                            return
                        }
                    }
                    synchronized(this) {
                        veille(_etat.value.decision)
                        publier(_etat.value.decision, _etat.value.places)
                    }
                }
                null -> { }
            }
        } while (!arret || servant.enCours != 0) // à l'arrêt, draine jusqu'à la fin des services en cours
        // Relâche la veille une fois tout terminé.
        veille(_etat.value.decision)
    }

    private var filBoucle: Thread? = null
    private var filConditions: Thread? = null
    private var pauseJusqua: Long? = null
    private val filSignaux = Thread({ traiterSignaux() }, "communaute-signaux").apply { isDaemon = true }
    @Volatile private var arret = false

    @Synchronized
    fun demarrer() {
        // Repeated calls do nothing, and a stopped instance cannot be restarted because arret
        // never returns to false.
        if (filBoucle != null || arret) return
        // Evaluated before the threads start, so the first published state reflects the real
        // conditions.
        runCatching { evaluer() } // état initial
        filSignaux.start()
        filBoucle = Thread({ servant.boucle() }, "communaute-servant").apply { isDaemon = true; start() }
        filConditions = Thread({
            while (!arret) {
                try { Thread.sleep(periodeMs) } catch (_: InterruptedException) { break }
                runCatching { evaluer() }
            }
        }, "communaute-conditions").apply { isDaemon = true; start() }
    }

    /** Arrête la communauté : plus aucune place, état « éteinte », fils et servant arrêtés. */
    fun arreter() {
        // If jobs are still running here, veille keeps the lock held, and the signal thread
        // releases it once they finish.
        synchronized(this) {
            arret = true
            runCatching { servant.permettre(0) }
            veille(_etat.value.decision)
            publier(Decision.Attendre(Raison.ETEINTE), 0)
        }
        // Hors verrou : réveille le fil des conditions pour qu'il s'arrête.
        filConditions?.interrupt()
        // Désinscription de l'ordonnanceur, hors verrou aussi.
        runCatching { inscription.close() }
        servant.arreter()
    }

    private fun publier(
        decision: Decision,
        places: Int,
    ) {
        // Snapshots the servant's in-progress count together with the daily counters at
        // publication time.
        _etat.value = EtatCommunaute(decision, places, servant.enCours, servisJour, jetonsJour)
    }
}
