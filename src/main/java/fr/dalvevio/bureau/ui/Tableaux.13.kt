/*
 * Builds three Compose sections of the Dalvevio screen. The activity section groups finished traces
 * per app for a chart and offers to clear the history. The levels section shows the comparison,
 * then one card per variant. The card's content picks the actions that fit the variant's state.
 * Buttons set the shared imposer and supprimer flags to true rather than acting directly.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.activite.Vitesse
import fr.dalvevio.coeur.Activite
import fr.dalvevio.coeur.Origine
import fr.dalvevio.coeur.ResumeNiveau
import fr.dalvevio.coeur.Trace
import fr.dalvevio.coeur.Variante

/** Section « Activité » : trace d'usage. */
@Composable
private fun ContenuSectionActivite(dalvevio: Dalvevio, termines: State<List<Trace>>) {
    // Keyed on the list itself, so the per-app grouping is recomputed only when the finished
    // traces change.
    val resumes = remember(termines.value) {
        Activite.parApp(termines.value)
    }
    GraphiqueActivite(dalvevio, resumes)
    TextButton(onClick = { dalvevio.activite.effacer() }) { Text("Effacer l'historique") }
}

/** Section « Niveaux » : comparaison, cartes et actions selon l'état. */
@Composable
private fun ContenuNiveaux(
    dalvevio: Dalvevio,
    variantes: List<Variante>,
    etape: State<ComparaisonNiveaux.Etape>,
    vitesses: State<Map<String, Vitesse>>,
    choisie: Variante,
    tailleMax: Float,
    lectureMax: Double?,
    ecritureMax: Double?,
    usage: Map<String, ResumeNiveau>,
    termines: State<List<Trace>>,
    changes: State<Int>,
) {
    Comparaison(dalvevio, etape.value, vitesses.value)
    variantes.forEach { v ->
        Separateur()
        // Each card gets, for its level, the distinct package names of locally originated traces,
        // sorted; the chosen card is matched by id.
        CarteNiveau(
            dalvevio, v,
            v.id == choisie.id, tailleMax,
            vitesses.value[v.id],
            lectureMax, ecritureMax,
            usage[v.niveau],
            termines.value.filter { it.niveau == v.niveau && it.origine == Origine.LOCAL }
                .map { it.paquet }.distinct().sorted(),
            changes.value,
        )
    }
    Note(
        "Fichiers vérifiés par leur empreinte SHA-256, rangés dans " +
            "${dalvevio.dossierModeles.path}."
    )
}

/** Actions proposées pour une variante selon son état. */
@Composable
private fun FlowRowScope.CarteNiveauContenu(
    choisie: Boolean, enCours: Boolean, dalvevio: Dalvevio, installee: Boolean, impose: Boolean,
    libre: Boolean, deja: Long, v: Variante, imposer: MutableState<Boolean>, supprimer: MutableState<Boolean>, c: ColorScheme,
) {
    // Branch order matters: an active download wins, then a missing install, then imposition, then
    // plain serving.
    if (choisie && enCours) {
        OutlinedButton(onClick = dalvevio::annulerTelechargement) { Text("Annuler le téléchargement") }
    } else if (choisie && !installee) {
        Button(onClick = dalvevio::telecharger) {
            // With taille 4 GB and deja 1 GB, a fresh start would show 3 GB, but any partial
            // progress switches the label to resume.
            Text(if (deja > 0) "Reprendre le téléchargement" else "Télécharger (${go(v.taille - deja)})")
        }
    } else if (choisie && impose) {
        Pastille(Icones.notes, "Imposé dans Dalvevio", teinte = true)
        // Disabled once the flag is set, so a pending request cannot be raised twice.
        OutlinedButton(
            onClick = { imposer.value = true }, enabled = libre && !imposer.value,
        ) { Text("Annuler l'imposition") }
    } else if (choisie) {
        Pastille(Icones.notes, "Servi sur cet ordinateur", teinte = true)
    } else {
        OutlinedButton(
            onClick = { imposer.value = true }, enabled = libre && !imposer.value,
        ) { Text("Imposer dans Dalvevio") }
    }
    // Delete is offered only for non-chosen variants that have an install or partial download.
    if (!choisie && (installee || deja > 0)) {
        TextButton(
            onClick = { supprimer.value = true }, enabled = libre,
        ) { Text("Supprimer", color = c.error) }
    }
}
