/*
 * Shows, with Compose, how much one app was used and a filterable list of apps from a catalogue
 * that loads in the background. Loading the catalogue updates its observed state, which rebuilds
 * the merged rows. The rows are then narrowed by the typed query and drawn one by one.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.coeur.AppsDalvevio
import fr.dalvevio.coeur.Consommation
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Consommation d'une app : aujourd'hui et sur les 30 derniers jours. */
@Composable
private fun ConsoApp(dalvevio: Dalvevio, id: String) {
    // Collecting the registry as state recomposes this block whenever activity is recorded.
    val registre by dalvevio.activite.registre.collectAsState()
    val jour = LocalDate.now()
    // An app with no recorded activity gets an empty map instead of null.
    val auj = Consommation.parApp(registre, jour)[id] ?: emptyMap()
    // The start date is 29 days back, so that, counting today, the window spans 30 days.
    val mois = Consommation.parApp(registre, jour.minusDays(29))[id] ?: emptyMap()
    Note("Aujourd'hui : " + Consommation.resume(Consommation.total(auj)))
    Note("30 jours : " + Consommation.resume(Consommation.total(mois)))
}

/**
 * Les Apps compatibles : le catalogue de Vea, avec un champ pour filtrer
 * les apps à télécharger.
 */
@Composable
fun AppsCompatibles(dalvevio: Dalvevio, titre: String? = "Apps à télécharger") {
    val apps by dalvevio.catalogueApps.apps.collectAsState()
    var requete by remember { mutableStateOf("") }

    // Le catalogue se charge hors du fil de l'interface, une fois à l'ouverture de l'écran.
    LaunchedEffect(Unit) {
        // The Unit key means this runs once per entry into the composition, not on every
        // recomposition.
        withContext(Dispatchers.IO) { dalvevio.catalogueApps.chargerCatalogue() }
    }

    // Keyed on apps, the merge reruns only when the catalogue changes, not on each keystroke.
    val lignes = remember(apps) {
        AppsDalvevio.fusionner(apps, emptyMap(), { true })
    }

    Panneau(titre) {
        // An empty merged list is read as the service being unreachable.
        if (lignes.isEmpty()) {
            Note("Vea ne répond pas, ni pour aller chercher le catalogue ni pour voir ce qui est posé. Votre Bureau ne peut pas vous proposer ce qu'il ignore.")
        } else {
            // Matching ignores case and surrounding spaces: " Note " matches the name "Notes" or
            // an id containing "note". A blank query keeps every row.
            val filtre = requete.trim().lowercase()
            val affichees = lignes.filter { ligne ->
                filtre.isEmpty()
                    || ligne.nom.lowercase().contains(filtre)
                    || ligne.id.lowercase().contains(filtre)
            }
            Consigne(
                "Ce qui compte, ce sont les apps que votre Bureau peut ouvrir : on ne vous en propose pas d'autres. " +
                    "Choisissez Télécharger, Vea va les chercher et les poser sur votre disque.",
            )
            ChampTexte(
                requete,
                { requete = it },
                "Filtrer les apps (clavier)",
                999,
                {},
                "Chercher une app",
            )
            for (ligne in affichees) {
                LigneApp(dalvevio, ligne)
            }
        }
    }
}
