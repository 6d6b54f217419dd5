/*
 * Builds the device status card. It collects the download, community, settings and activity flows
 * from the Dalvevio instance and turns them into one status label and colour. It then draws a header
 * with a chip and an optional progress ring, then a count of running tasks, and hands everything
 * else to CarteEtatDetails. The report toggle is held here and passed down with a callback, so the
 * details can change it and the card redraws.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio

@Composable
fun CarteEtat(dalvevio: Dalvevio, installee: Boolean, reliees: List<String>) {
    val couleurs = MaterialTheme.colorScheme
    val telechargement by dalvevio.telechargement.collectAsState()
    val communaute by dalvevio.communaute.collectAsState()
    val reglages by dalvevio.reglages.etat.collectAsState()
    val enCours by dalvevio.activite.enCours.collectAsState()
    val termines by dalvevio.activite.termines.collectAsState()
    val vitesses by dalvevio.activite.vitesses.collectAsState()
    // rapide is true exactly when at least one task is running. The result is passed to the
    // details as maintenant.
    val maintenant = horloge(rapide = enCours.isNotEmpty())
    // Held with remember rather than rememberSaveable, so the report view closes when the card
    // leaves composition.
    var montrerRapport by remember { mutableStateOf(false) }
    // Recomputed only when the selected variant changes in the settings
    val variante = remember(reglages.variante) { dalvevio.variante() }
    // A download that is absent or no longer in progress becomes null, so it affects neither the
    // label nor the ring.
    val dl = telechargement?.takeIf { it.enCours }
    val occupe = enCours.isNotEmpty() || communaute.enCours > 0
    // Branch order sets priority: download, then busy, then ready. Example: engine installed, no
    // download, communaute.enCours = 2 gives "Occupé" rather than "Prêt".
    val (etatTexte, etatCouleur) = when {
        dl != null -> "Téléchargement…" to couleurs.secondary
        occupe -> "Occupé" to couleurs.tertiary
        installee && dalvevio.executableMoteur != null -> "Prêt" to couleurs.primary
        else -> "En attente" to couleurs.onSurfaceVariant
    }
    Panneau {
        Column(
            Modifier.padding(18.dp),
            Arrangement.spacedBy(14.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                PuceQuadri(variante)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = "Ton appareil",
                            style = MaterialTheme.typography.titleMedium,
                            color = couleurs.onSurface,
                        )
                    }
                    Text(
                        text = dalvevio.appareil.nomAffiche() + " : " + etatTexte,
                        style = MaterialTheme.typography.bodyMedium,
                        color = etatCouleur,
                    )
                }
                // The download fraction wins over the community progression. If clef returns null,
                // for example when both are null, no ring or spacer is drawn.
                clef(dl?.fraction ?: vitesses["communaute"]?.progression)?.let { t ->
                    Spacer(Modifier.width(10.dp))
                    Anneau(progression = t, couleur = couleurs.primary, taille = 44.dp, epaisseur = 5.dp)
                }
            }
            if (enCours.isNotEmpty()) {
                // enCours.size is passed twice: once to choose the plural form and once as the
                // format argument.
                Text(
                    text = pluralStringResource(
                        com.example.dalvevio.mobile.R.plurals.en_cours_count,
                        enCours.size,
                        enCours.size,
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                    color = couleurs.onSurface,
                )
            }
            // onRapportChange writes back into montrerRapport, so the toggle state stays owned by
            // this card.
            CarteEtatDetails(
                variante = variante,
                installee = installee,
                dalvevio = dalvevio,
                colorScheme = couleurs,
                reglages = reglages,
                enCours = enCours,
                maintenant = maintenant,
                termines = termines,
                reliees = reliees,
                montrerRapport = montrerRapport,
                onRapportChange = { montrerRapport = it },
            )
        }
    }
}
