/*
 * Renders the compatible-app list from dalvevio.objets.appsCompatibles, rereading it on every
 * recomposition. A remembered query string is passed through AppsDalvevio.filtrer to choose the
 * visible rows. Each row shows an icon, a name and a summary. Rows whose package passes
 * AppsDalvevio.paquetValide also get a button that hands a store URI, built by
 * CatalogueApps.fichePlay, to dalvevio.ouvrirNavigateur.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.activite.CatalogueApps
import fr.dalvevio.coeur.AppsDalvevio
import fr.dalvevio.coeur.LigneApp
import java.net.URI

// Lists the apps sharing Dalvevio's model, with a search field once the list grows past five
// entries and a link to each valid package's store page.
@Composable
fun AppsCompatibles(dalvevio: Dalvevio, titre: String? = null) {
    val lignes: List<LigneApp> = dalvevio.objets.appsCompatibles
    // The query starts empty and is kept across recompositions by remember, so typing into the
    // field recomposes and refilters without losing text.
    val requete = remember { mutableStateOf("") }
    if (lignes.isEmpty()) {
        Text(
            "Aucune app compatible n'est encore remontée de l'appareil Android. " +
            "Ouvre l'écran « Dalvevio » sur ton Pixel : Dalvevio s'annonce sur le réseau, " +
            "et les apps qui partagent son modèle apparaissent ici.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
    } else {
        // The field appears only from six entries up; if the list later drops to five or fewer,
        // any text already in requete keeps filtering.
        if (lignes.size > 5) {
            OutlinedTextField(
                value = requete.value,
                onValueChange = { requete.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Rechercher une app — un juron, un jeu, « code »…") },
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = "Rechercher") },
                singleLine = true,
                shape = RoundedCornerShape(14.dp)
            )
        }
        // Filtering reruns on every recomposition with the current query, so each keystroke
        // recomputes the visible rows from the full list.
        val visibles = AppsDalvevio.filtrer(lignes, requete.value)
        // This case means the source list is non-empty but the query matched nothing; the footer
        // below still renders.
        if (visibles.isEmpty()) {
            Text(
                "Aucune app ne correspond.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        visibles.forEach { app ->
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                IconeApp(app.paquet, app.nom)
                // weight(1f) lets the text column take the remaining width, keeping the Play
                // button at the row's right edge.
                Column(Modifier.weight(1f)) {
                    Text(app.nom, fontWeight = FontWeight.Medium)
                    Text(
                        app.resume,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The URI is built only when the button is clicked, and only for packages this
                // check accepts.
                if (AppsDalvevio.paquetValide(app.paquet)) {
                    TextButton(
                        onClick = {
                            dalvevio.ouvrirNavigateur(
                                URI(CatalogueApps.fichePlay(app.paquet))
                            )
                        }
                    ) { Text("Play") }
                }
            }
        }
        // The footer shows whenever the source list is non-empty, even when the filter hides every
        // row.
        Text(
            "Elles partagent le modèle de Dalvevio : rien de plus à télécharger pour l'IA.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
