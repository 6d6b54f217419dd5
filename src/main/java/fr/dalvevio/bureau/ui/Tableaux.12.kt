/*
 * Renders the body of a status card: a status row with an animated title, then either related-app
 * chips for an installed variant or a download prompt, download progress, any download error with
 * a retry button, a missing-engine warning, live requests, linked app icons and recent finished
 * requests. Everything arrives as parameters, and the State values are read during composition, so
 * any change to them recomposes the card. Elapsed times come from the caller's maintenant, so they
 * advance only when the caller passes a new value. The only state written here is tout.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.EtatTelechargement
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.activite.EnCours
import fr.dalvevio.bureau.activite.Vitesse
import fr.dalvevio.coeur.Activite
import fr.dalvevio.coeur.Trace
import fr.dalvevio.coeur.Variante

// Contenu de la carte d'état : statut, téléchargement et erreur, demandes en cours,
// applications reliées et dernières demandes.
@Composable
private fun carteEtat(
    installee: Boolean, v: Variante, dl: EtatTelechargement?, c: ColorScheme,
    dalvevio: Dalvevio, reliees: List<Variante>, couleur: Color, occupe: Boolean,
    titre: String, vitesses: State<Map<String, Vitesse>>, communaute: State<ContenuReservoir?>,
    telechargement: State<EtatTelechargement?>, enCours: State<Map<String, EnCours>>,
    maintenant: Long, termines: State<List<Trace>>, tout: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The dot is active while downloading, once installed, or while busy.
        Pastille(couleur, actif = dl != null || installee || occupe)
        Spacer(Modifier.width(12.dp))
        // Keyed on the title string, so only a change of text plays the carteEtatTransition
        // animation.
        AnimatedContent(
            targetState = titre,
            transitionSpec = { carteEtatTransition(this) },
            label = "statut",
        ) { texte ->
            Text(texte, style = MaterialTheme.typography.bodyLarge)
        }
    }
    // Installed shows chips. Neither installed nor downloading shows the hint with the model size.
    // Downloading skips both, leaving the progress block below.
    if (installee) {
        // Null when no speed is recorded for this variant id, and passed on as null.
        val vt = vitesses.value[v.id]
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            carteEtatReliees(v, vt, dalvevio, communaute, this)
        }
    } else if (dl == null) {
        Text(
            "Aucun modèle sur cet ordinateur : télécharge-le dans Modèles (${go(v.taille)}).",
            color = c.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
    }
    if (dl != null) {
        Text(
            "LFM3 ${nomNiveau(v.niveau)} · ${go(dl.recu)} sur ${go(dl.total)}",
            color = c.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium,
        )
        // The ratio is guarded against a zero total. For example, recu 512 of total 2048 gives
        // 0.25, eased over 400 ms.
        val progression by animateFloatAsState(
            targetValue = if (dl.total > 0) dl.recu.toFloat() / dl.total else 0f,
            animationSpec = tween(400), label = "progression",
        )
        LinearProgressIndicator(
            progress = { progression },
            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp)),
        )
    }
    // The error and retry read telechargement, not dl, so they can show when no download is
    // active.
    telechargement.value?.erreur?.let {
        Text(it, color = c.error, style = MaterialTheme.typography.bodySmall)
    }
    // Bouton proposé après un échec, une fois le téléchargement arrêté.
    if (telechargement.value?.erreur != null &&
        telechargement.value?.enCours == false
    ) {
        // remember(dalvevio) keeps the same click handler across recompositions until dalvevio changes.
        TextButton(onClick = remember(dalvevio) { carteEtatAction(dalvevio) }) {
            Text("Recommencer")
        }
    }
    // Shown whatever the install state, whenever no engine executable is set.
    if (dalvevio.executableMoteur == null) {
        Text(
            "Moteur absent de cette installation : l'IA locale ne peut pas démarrer.",
            color = c.error, style = MaterialTheme.typography.bodySmall,
        )
    }
    // Demandes en cours.
    enCours.value.values.sortedBy { it.debut }.forEach { encours ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconeApp(encours.paquet, nomApp(dalvevio, encours.paquet), 36.dp)
            // Integer division truncates to whole seconds, so 1500 ms elapsed shows 1 s.
            // coerceAtLeast(0) keeps a start later than maintenant from showing negative.
            Text(
                "${nomApp(dalvevio, encours.paquet)} · ${encours.type} · " +
                    "${((maintenant - encours.debut) / 1000).coerceAtLeast(0)} s",
                modifier = Modifier.weight(1f), color = c.tertiary,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }
    if (reliees.isNotEmpty()) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Reliées", color = c.onSurfaceVariant, style = MaterialTheme.typography.labelLarge)
            // At most 5 icons are requested from RangeeIcones.
            RangeeIcones(dalvevio, reliees, max = 5)
        }
    }
    // Dernières demandes terminées : 4 par défaut, 50 une fois dépliées.
    if (termines.value.isNotEmpty()) {
        Separateur()
        Text("Dernières demandes", style = MaterialTheme.typography.titleSmall)
        val deplies = if (tout.value) 50 else 4
        // The list is limited to the 4 or 50 entries chosen above.
        Activite.dernieres(termines.value, deplies).forEach {
            LigneActivite(dalvevio, it, maintenant)
        }
        // The toggle only appears when the collapsed view hides entries. This threshold matches
        // the collapsed count of 4, so changing one means changing the other.
        if (termines.value.size > 4) {
            // tout belongs to the caller, so the expanded choice lasts as long as the caller keeps
            // that state.
            TextButton(onClick = { tout.value = !tout.value }) {
                Text(carteEtatDernieres(tout, termines, this))
            }
        }
    }
}
