/*
 * Renders one row per app id, pairing the app's icon and name with two chips: today's token count
 * from dalvevio, and whether servies holds a trace for that id. Rows follow the order of ids, and an
 * empty list draws nothing.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.coeur.Activite
import fr.dalvevio.coeur.Trace

/** Carte de modèle : lignes applications + traces du jour. */
@Composable
private fun ModeleParAppLignes(
    ids: List<String>,
    dalvevio: Dalvevio,
    servies: Map<String, Trace>,
) {
    // The separator goes only before rows after the first, so three ids give three rows and two
    // separators.
    ids.forEachIndexed { i, p ->
        if (i > 0) Separateur()
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The name is computed once and shared by the icon label and the title text.
            val nom = nomApp(dalvevio, p)
            IconeApp(bureau = p, label = nom, taille = 40.dp)
            // weight(1f) gives this column the width left after the 40 dp icon, so a long name is
            // cut to one ellipsized line.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    nom,
                    style = MaterialTheme.typography.bodyLarge,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Pastille(Icones.notes, "${dalvevio.jetonsDuJour(p).nombre()} jetons aujourd'hui", false)
                    // A missing entry gives "Pas encore servie" with a false flag. Otherwise the
                    // label names the model taken from the trace, and the flag is true.
                    Pastille(
                        Icones.memoire,
                        servies[p]?.let { "Servie : ${Activite.modele(it)}" } ?: "Pas encore servie",
                        servies[p] != null,
                    )
                }
            }
        }
    }
}
