/*
 * Builds the "Par app" panel from the finished traces in the activity flow. It derives per-app
 * last-served data, merges those app ids with the ids of saved keys, and draws one row per app
 * with a recency subtitle and a date chart. The id list is cached and rebuilt when the derived map
 * or a periodic tick changes, so saved keys show up without waiting for a new trace. The private
 * helpers each read or write one Compose state value, and the last one builds a fade transition
 * for animated content.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.setContentDescription
import androidx.compose.ui.unit.dp

import fr.dalvevio.bureau.EtatTelechargement
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.ValeursReglages
import fr.dalvevio.bureau.activite.EnCours
import fr.dalvevio.bureau.activite.Vitesse
import fr.dalvevio.bureau.communaute.EtatCommunaute
import fr.dalvevio.bureau.moteur.ComparaisonNiveaux
import fr.dalvevio.coeur.Activite
import fr.dalvevio.coeur.Trace

// This file holds one part of the top-level functions of the table screens: the
// "Par app" model that groups the saved keys by application, and small helpers that
// read and write the state values used by the cards, charts and dialogs.
// Used here, declared elsewhere:
//   fun nomApp(dalvevio: Dalvevio, id: String): String
@Composable
fun ModeleParApp(dalvevio: Dalvevio) {
    val termines by dalvevio.activite.termines.collectAsState()
    // This is recomputed only when the finished list changes. Its keys are app ids, the same kind
    // of string as the key ids merged below.
    val servies = remember(termines) { Activite.derniereServie(termines) }
    val tic = battement(5_000L)
    // Because tic is a remember key, the list is rebuilt each time battement yields a new value,
    // even when servies is unchanged. Retired keys and keys with a null derniere are skipped.
    // distinct keeps one entry when an id is both a saved key and in servies. Sorting on the
    // lowercased name puts "beta" before "Zeta", where a case-sensitive sort would put "Zeta"
    // first.
    val ids = remember(tic, servies) {
        (
            dalvevio.cles.liste().filter { !it.retiree && it.derniere != null }.map { it.id } +
                servies.keys
        )
            .distinct()
            .sortedBy { nomApp(dalvevio, it).lowercase() }
    }
    // With no ids the function returns before Panneau, so no empty "Par app" panel is drawn.
    if (ids.isEmpty()) return
    Panneau(titre = "Par app") {
        // Each row reads the current time and passes the whole servies map with 10 dated days. The
        // engine is asked for the app's models three times per row on each recomposition.
        ids.forEach { id ->
            val donnees = Activite.histoiresParApp(
                historique = servies,
                maintenant = System.currentTimeMillis(),
                joursAvecDates = 10,
                modeles = dalvevio.moteur.modeles(id).map { it.id },
            )
            val statistiques = Activite.etatModelePourId(id, dalvevio.moteur.modeles(id))
            val jours = Activite.joursPourId(id, dalvevio.moteur.modeles(id))
            // valeur stays null when there are no statistics or no usage count. The subtitle falls
            // back in order: the statistics' recency, then a summary of jours when that list is
            // non-empty, then Activite.historiqueVide.
            Rangee(
                titre = nomApp(dalvevio, id),
                valeur = statistiques?.usage?.let(::compte),
                sousTitre = statistiques?.recence?.let {
                    "récent: ${Activite.enTexteRecence(it).lowercase()}"
                } ?: jours.takeIf { it.isNotEmpty() }?.let(Activite::resumeRecence)?.let {
                    "récent: ${it.lowercase()}"
                } ?: Activite.historiqueVide,
                action = { GraphiqueDates(donnees.ligne, modifier = Modifier.width(132.dp)) },
            )
        }
    }
}

/**
 * Each state has a one-argument reader overload, and mutable states also have a two-argument
 * writer. Reading the value during composition makes the caller recompose when it later changes.
 */
private fun horlogeMaintenant(maintenant: MutableLongState): Long {
    return maintenant.longValue
}

/**
 * Writes the clock value, which any reader of the same MutableLongState sees on its next read.
 */
private fun horlogeMaintenant(maintenant: MutableLongState, longue: Long) {
    maintenant.longValue = longue
}

private fun carteEtatProgres(progres: State<Float>): Float {
    return progres.value
}

private fun carteEtatTelechargement(telechargement: State<EtatTelechargement>): EtatTelechargement {
    return telechargement.value
}

private fun carteEtatCommunaute(communaute: State<EtatCommunaute>): EtatCommunaute {
    return communaute.value
}

private fun carteEtatReglages(reglages: State<ValeursReglages>): ValeursReglages {
    return reglages.value
}

private fun carteEtatEnCours(enCours: State<Map<Long, EnCours>>): Map<Long, EnCours> {
    return enCours.value
}

private fun carteEtatTermines(termines: State<List<Trace>>): List<Trace> {
    return termines.value
}

private fun carteEtatVitesses(vitesses: State<Map<String, Vitesse>>): Map<String, Vitesse> {
    return vitesses.value
}

/**
 * The same reader and writer pair, here for the "tout" flag held in the given MutableState.
 */
private fun carteEtatTout(tout: MutableState<Boolean>): Boolean {
    return tout.value
}

private fun carteEtatTout(tout: MutableState<Boolean>, vrai: Boolean) {
    tout.value = vrai
}

private fun sectionActiviteTermines(termines: State<List<Trace>>): List<Trace> {
    return termines.value
}

private fun graphiqueActivitePret(pret: MutableState<Boolean>): Boolean {
    return pret.value
}

private fun graphiqueActivitePret(pret: MutableState<Boolean>, vrai: Boolean) {
    pret.value = vrai
}

private fun graphiqueActiviteAvance(avance: State<Float>): Float {
    return avance.value
}

private fun barreValeur(valeur: State<Float>): Float {
    return valeur.value
}

private fun niveauxChanges(changes: State<Int>): Int {
    return changes.value
}

private fun niveauxReglages(reglages: State<ValeursReglages>): ValeursReglages {
    return reglages.value
}

private fun niveauxVitesses(vitesses: State<Map<String, Vitesse>>): Map<String, Vitesse> {
    return vitesses.value
}

private fun niveauxTermines(termines: State<List<Trace>>): List<Trace> {
    return termines.value
}

private fun niveauxEtape(etape: State<ComparaisonNiveaux.Etape>): ComparaisonNiveaux.Etape {
    return etape.value
}

private fun carteNiveauTelechargement(telechargement: State<EtatTelechargement>): EtatTelechargement {
    return telechargement.value
}

private fun carteNiveauReglages(reglages: State<ValeursReglages>): ValeursReglages {
    return reglages.value
}

private fun carteNiveauComparaison(comparaison: State<ComparaisonNiveaux.Etape>): ComparaisonNiveaux.Etape {
    return comparaison.value
}

private fun carteNiveauImposer(imposer: MutableState<Boolean>): Boolean {
    return imposer.value
}

private fun carteNiveauImposer(imposer: MutableState<Boolean>, vrai: Boolean) {
    imposer.value = vrai
}

private fun carteNiveauSupprimer(supprimer: MutableState<Boolean>): Boolean {
    return supprimer.value
}

private fun carteNiveauSupprimer(supprimer: MutableState<Boolean>, vrai: Boolean) {
    supprimer.value = vrai
}

private fun comparaisonConfirmer(confirmer: MutableState<Boolean>): Boolean {
    return confirmer.value
}

private fun comparaisonConfirmer(confirmer: MutableState<Boolean>, vrai: Boolean) {
    confirmer.value = vrai
}

private fun comparaisonTelechargement(telechargement: State<EtatTelechargement>): EtatTelechargement {
    return telechargement.value
}

private fun comparaisonBasculeActive(basculeActive: State<Boolean>): Boolean {
    return basculeActive.value
}

private fun modeleParAppTermines(termines: State<List<Trace>>): List<Trace> {
    return termines.value
}

/**
 * Joins the icon labels with ", " into a single accessibility description, so ["wifi", "son"] is
 * announced as "wifi, son".
 */
private fun rangeeIconesDescription(icones: List<String>, description: SemanticsPropertyReceiver) {
    description.setContentDescription(
        icones
            .joinToString(", "),
    )
}

/**
 * Incoming content fades in over 220 ms while outgoing content fades out over 120 ms at the same
 * time. The old content is gone before the new content has fully appeared.
 */
private fun carteEtatTransition(
    transition: AnimatedContentTransitionScope<*>,
): ContentTransform {
    return fadeIn(tween(220)) togetherWith fadeOut(tween(120))
}
