/*
 * Draws a per-app bar chart of request counts. Each app gets a row with its name and total, then a
 * track whose filled width is that total's share of the largest total, split into coloured
 * segments by origin, then a summary line. A legend at the end lists the origins that occur. The
 * fill grows from zero to its full width over 600 ms after the first composition, driven by a flag
 * set in a one-shot effect. One ordered origin list supplies colours and labels to both bars and
 * legend, so segment order matches legend order.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.coeur.Activite
import fr.dalvevio.coeur.Origine
import fr.dalvevio.coeur.ResumeApp

@Composable
private fun GraphiqueActivite(dalvevio: Dalvevio, apps: List<ResumeApp>) {
    val couleurs = MaterialTheme.colorScheme
    // The null key groups requests that got no reply; the parOrigine lookups below use this same
    // null key.
    val origines = listOf(
        Origine.LOCAL to (couleurs.primary to "ordinateur"),
        Origine.IA_PROD to (couleurs.tertiary to Origine.IA_PROD.libelle),
        Origine.IA_DEV to (couleurs.secondary to Origine.IA_DEV.libelle),
        null to (couleurs.error to "sans réponse"),
    )
    // Largest total among the apps, used as the denominator for every bar width; an empty list
    // falls back to 1, though no bar is drawn then.
    val max = apps.maxOfOrNull { it.demandes } ?: 1
    // Les barres montent au lieu d'apparaître.
    var prêt by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once when the chart enters composition; the flag starts false so
    // the first frame draws empty bars.
    LaunchedEffect(Unit) { prêt = true }
    // Goes from 0 to 1 and scales every bar's width fraction. For example, with max 40 and an app
    // at 10, the fraction ends at 0.25 and is 0.125 halfway through.
    val part = animateFloatAsState(
        targetValue = if (prêt) 1f else 0f,
        animationSpec = tween(durationMillis = 600),
        label = "barres",
    )
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        apps.forEach { app ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The weight of 1 takes the free space, pushing the count to the right edge.
                    Text(
                        nomApp(dalvevio, app.paquet),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleSmall,
                    )
                    Text(
                        app.demandes.toString(),
                        color = couleurs.primary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                // A full-width, faintly tinted track shows the unfilled remainder behind the
                // coloured bar.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(10.dp)
                        .clip(RoundedCornerShape(5.dp))
                        .background(couleurs.onSurface.copy(alpha = 0.08f)),
                ) {
                    // Largeur proportionnelle aux demandes : pleine pour l'app la plus demandée.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth(part.value * app.demandes.toFloat() / max)
                            .height(10.dp)
                            .clip(RoundedCornerShape(5.dp)),
                    ) {
                        // Segments share the filled row by weight. For example, 6 local and 2
                        // IA_PROD requests give 3/4 and 1/4 of the bar. Weights are relative, so
                        // the segments always fill the bar.
                        origines.forEach { (origine, charte) ->
                            val nombre = app.parOrigine[origine] ?: 0
                            // Zero counts are skipped because a Compose weight must be strictly
                            // positive.
                            if (nombre > 0) {
                                Box(
                                    modifier = Modifier
                                        .weight(nombre.toFloat())
                                        .height(10.dp)
                                        .background(charte.first),
                                )
                            }
                        }
                    }
                }
                Text(
                    Activite.ligneApp(app),
                    color = couleurs.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Légende : seules les origines présentes dans au moins une app.
        val présentes = origines.filter { (origine, _) -> apps.any { (it.parOrigine[origine] ?: 0) > 0 } }
        // Legend entries follow the order of origines, matching the segment order inside each bar.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            présentes.forEach { (_, charte) ->
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(RoundedCornerShape(4.dp))
                            .background(charte.first),
                    )
                    // Labels come from origines: "ordinateur" for LOCAL, the enum's libelle for
                    // the two IA origins, and "sans réponse" for the null key.
                    Text(charte.second, color = couleurs.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
