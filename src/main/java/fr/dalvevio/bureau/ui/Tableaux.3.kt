/*
 * Renders a panel of finished activity traces, each as one row with the app's icon and name, a
 * detail line and how long ago it began. SectionActivite collects the termines flow as Compose
 * state, so the panel recomposes whenever that list changes, and it passes one shared timestamp to
 * every row.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.coeur.Activite
import fr.dalvevio.coeur.Consommation
import fr.dalvevio.coeur.Trace

/** Une ligne d'activité lisible : icône, nom d'app, détails et ancienneté. */
@Composable
private fun LigneActivite(dalvevio: Dalvevio, t: Trace, maintenant: Long) {
    val c = MaterialTheme.colorScheme
    val nom = nomApp(dalvevio, t.paquet)
    // Une interruption n'est pas comptée comme une erreur.
    val erreur = t.code != null && t.code != "INTERROMPU"
    // The token count sums input and output; a zero total becomes null, so listOfNotNull drops it
    // from the detail line.
    val jetons = (t.entree + t.sortie).takeIf { it > 0 }
        ?.let { "${Consommation.abrege(it)} jetons" }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        IconeApp(t.paquet, nom, 36.dp)
        Column(Modifier.weight(1f)) {
            Text(nom, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Null parts are skipped, so separators never double up; for example, three non-null
            // parts join as "a · b · c".
            val ligne = listOfNotNull(
                Activite.modele(t), t.type, duree(t.dureeMs), jetons,
                if (erreur) "erreur ${t.code}" else null,
            ).joinToString(" · ")
            // The error colour applies to the whole detail line, not only to the error part.
            Text(ligne, style = MaterialTheme.typography.bodySmall, color = if (erreur) c.error else c.onSurfaceVariant, maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
        Text(Activite.ilYa(t.debut, maintenant), style = MaterialTheme.typography.labelMedium, color = c.onSurfaceVariant)
    }
}

/**
 * Panneau « activité par app » : nom d'app, durée, jetons, erreur en rouge.
 * Rien n'est affiché tant qu'aucune activité n'est terminée.
 */
@Composable
fun SectionActivite(dalvevio: Dalvevio) {
    val termines by dalvevio.activite.termines.collectAsState()
    if (termines.isEmpty()) return
    Panneau("Activité par app") {
        // This is read once per recomposition, so all rows measure age against the same instant,
        // and ages do not advance until the panel recomposes.
        val maintenant = System.currentTimeMillis()
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // asReversed reads the list backwards without copying it, so its last entries come
            // first, and take(50) caps the panel at 50 rows.
            termines.asReversed().take(50).forEach { t -> LigneActivite(dalvevio, t, maintenant) }
        }
    }
}
