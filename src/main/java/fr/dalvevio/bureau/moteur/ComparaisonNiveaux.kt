/*
 * Runs one level-comparison round and reports its progress as an Etape state flow. lancer starts
 * executer in the given scope, and annuler only raises a flag. executer goes through the variants
 * in level order: it downloads each missing variant, checks that it is now installed, then
 * measures it. When the round ends, it deletes only the files this round downloaded that are not
 * kept, then calls apres. previsions and aTelecharger estimate the work without changing anything.
 */
package fr.dalvevio.bureau.moteur

import fr.dalvevio.coeur.Niveau
import fr.dalvevio.coeur.Variante
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Le déroulé complet de la comparaison des niveaux :
 *  **télécharger ce qui manque, mesurer chaque niveau, puis effacer ce que ce
 *  tour a téléchargé** et qui n'est pas à garder.
 *
 *  Sont gardés : les fichiers des variantes déjà installées avant le lancement
 *  et tout le jeu de la variante servie. Seuls les fichiers téléchargés par ce
 *  tour et absents de cette liste sont effacés.
 */
class ComparaisonNiveaux(
    private val variantes: () -> List<Variante>,
    private val installee: (Variante) -> Boolean,
    private val servie: () -> Variante,
    private val telecharger: suspend (Variante, (Long, Long) -> Unit, () -> Boolean) -> Unit,
    private val mesurer: suspend (Variante) -> Unit,
    private val effacer: (Set<String>) -> Unit,
    private val avant: () -> Unit = {},
    private val apres: () -> Unit = {},
) {
    sealed interface Etape {
        data object Inactive : Etape
        data class Telechargement(val niveau: Niveau, val recu: Long, val total: Long) : Etape
        data class Mesure(val niveau: Niveau, val rang: Int, val sur: Int) : Etape
        data class Finie(val mesures: Int) : Etape
        data class Echec(val message: String) : Etape
    }

    /** Ce qu'une comparaison ferait, AVANT de la lancer (ce qui se télécharge,
     *  ce qui se garde). */
    data class Prevision(
        val variante: Variante,
        val installe: Boolean,
        val aTelecharger: Long,
        val garde: Boolean,
    )

    // Holds the last step shown. Only executer and oublier write it.
    private val _etape = MutableStateFlow<Etape>(Etape.Inactive)
    val etape: StateFlow<Etape> = _etape.asStateFlow()

    /** Coopératif : lu entre les niveaux, relayé dans le téléchargement. */
    @Volatile private var arret = false
    @Volatile private var travail: Job? = null

    // A job that has finished or been cancelled counts as not running. This lets lancer start a
    // new round.
    val enCours: Boolean get() = travail?.isActive == true

    // Each row counts the full size of its own files. A file shared by two missing variants is
    // therefore counted in both rows.
    fun previsions(): List<Prevision> {
        val varianteServie = servie()
        return variantes().sortedBy { it.niveau }.map { v ->
            val installe = installee(v)
            Prevision(
                variante = v,
                installe = installe,
                aTelecharger = if (installe) 0L else v.fichiers.sumOf { it.taille },
                garde = v.id == varianteServie.id,
            )
        }
    }

    // distinctBy on the file name counts a shared file once. For example, two missing variants
    // sharing a 10-byte file add 10, not 20.
    fun aTelecharger(): Long = variantes()
        .filter { !installee(it) }
        .flatMap { it.fichiers }
        .distinctBy { it.nom }
        .sumOf { it.taille }

    fun lancer(portee: CoroutineScope) {
        // A second call while a round is active is ignored, so two rounds never share telecharges
        // or arret.
        if (enCours) return
        arret = false
        travail = portee.launch { executer() }
    }

    // Does not cancel the job. The flag is read between steps, and the download receives it
    // through its third argument.
    fun annuler() { arret = true }

    /** L'écran a lu : on revient au repos (sauf si un tour tourne encore). */
    fun oublier() { if (!enCours) _etape.value = Etape.Inactive }

    private suspend fun executer() {
        val liste = variantes().sortedBy { it.niveau }

        // Ce qui était DÉJÀ là (variantes installées avant de toucher quoi que
        // ce soit), plus le jeu de la variante servie : jamais effacé.
        val dejaLa = liste.filter { installee(it) }.flatMap { it.fichiers }.map { it.nom }.toSet()
        // Names are taken before any download, so a variant installed during this round is not
        // treated as already present.
        val gardes = dejaLa + servie().fichiers.map { it.nom }

        // Ce que ce tour télécharge : éligible à l'effacement.
        val telecharges = mutableSetOf<String>()
        avant()
        var mesures = 0

        try {
            for ((rang, v) in liste.withIndex()) {
                if (!installee(v)) {
                    // Names are recorded before downloading, so files from an interrupted or
                    // partial download can still be deleted.
                    telecharges += v.fichiers.map { it.nom }
                    _etape.value = Etape.Telechargement(v.niveau, 0, v.taille)
                    telecharger(v, { recu, total ->
                        _etape.value = Etape.Telechargement(v.niveau, recu, total)
                    }, { arret })
                    // The download may return early when it sees the flag. Without this check, a
                    // partial variant would fail the check that follows and be reported as an
                    // error instead of a stop.
                    if (arret) throw CancellationException("arrêtée")
                    // La variante doit être vraiment installée après le téléchargement.
                    check(installee(v)) { "niveau ${v.niveau.name.lowercase()} incomplet après le téléchargement" }
                }
                // Also covers variants that were already installed, so a stop takes effect before
                // the next measurement.
                if (arret) throw CancellationException("arrêtée")
                _etape.value = Etape.Mesure(v.niveau, rang + 1, liste.size)
                mesurer(v)
                mesures++
            }
            // mesures equals the list size here, because every variant was measured.
            _etape.value = Etape.Finie(mesures)
        } catch (e: CancellationException) {
            // Arrêt demandé : retour au repos ; sinon annulation subie. L'effacement
            // s'exécute quand même (finally).
            _etape.value = if (arret) Etape.Inactive else Etape.Echec("comparaison interrompue")
        } catch (e: Exception) {
            // Falls back to the class name when the exception has no message.
            _etape.value = Etape.Echec(e.message ?: e.javaClass.simpleName)
        } finally {
            // Quoi qu'il se passe, même annulé : effacer ce que ce tour a
            // téléchargé sans le garder, puis `apres`.
            withContext(NonCancellable) {
                // Un échec de suppression ne doit pas empêcher `apres`.
                val aEffacer = telecharges - gardes
                // For example, if this round downloaded {a, b} and b belongs to the served
                // variant, only {a} is deleted. An exception from effacer is swallowed so that
                // apres still runs.
                if (aEffacer.isNotEmpty()) runCatching { effacer(aEffacer) }
                apres()
            }
        }
    }
}
