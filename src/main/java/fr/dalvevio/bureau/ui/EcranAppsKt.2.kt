/*
 * Builds the body of the authorised-apps screen from a list of CleApp entries, with one block per
 * app: a header row, a flow of items, its consumption and a removal button. The caller supplies
 * the aRetirer state, and the button hands it over with the app rather than changing the list
 * itself.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.porte.CleApp
import fr.dalvevio.coeur.Variante

// Renders the list of authorised apps, each with its icon, name, usage dates,
// a flow of entries, its consumption and a removal button.
@Composable
private fun ecranAppsContent(
    autorisees: List<CleApp>,
    dalvevio: Dalvevio,
    servie: Variante,
    aRetirer: MutableState<CleApp?>
) {
    // An empty list shows only this hint, because the loop below then draws nothing.
    if (autorisees.isEmpty()) {
        Text(
            "Aucune app ne passe encore par Dalvevio. Chaque app apparaîtra ici dès sa première demande, ou quand tu lui crées une clé.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    // The separator goes before every entry except the first, so it only ever sits between two
    // apps.
    autorisees.forEachIndexed { i, a ->
        if (i > 0) Separateur()
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The icon falls back to "?" for an unnamed app, while the title below uses "(sans
                // nom)".
                IconeApp(a.id, a.nom.ifEmpty { "?" }, 52.dp)
                // weight(1f) gives the text column all the row width left after the 52dp icon.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        a.nom.ifEmpty { "(sans nom)" },
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    val ajout = date(a.creee)
                    // A null derniere gives "jamais utilisée". Otherwise the text reads "utilisée
                    // le" followed by the formatted date.
                    val utilisation = a.derniere?.let { "utilisée le ${date(it)}" } ?: "jamais utilisée"
                    Note("Ajoutée le $ajout · $utilisation")
                }
            }
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) { ecranAppsFlowItem(a, servie) }
            ConsoApp(dalvevio, a.id)
            // remember(a) keeps the same click lambda across recompositions and rebuilds it only
            // when the app changes.
            TextButton(onClick = remember(a) { { ecranAppsRemove(a, aRetirer) } }) {
                Text("Retirer l'autorisation", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
