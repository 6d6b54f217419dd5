/*
 * Renders the pieces of the app-access screen: a panel of pending requests, each settled by
 * calling dalvevio.demandes.decider with an accept or refuse flag, plus status chips for an app. The
 * list is read from dernieres.value, so it follows changes to that state.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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

// Pending app requests, each with a refuse and an accept button.
@Composable
private fun listeDemandes(dernieres: MutableState<List<Pair<String, String>>>, dalvevio: Dalvevio) {
    // Each pair is unpacked as the request id and the name shown in the title.
    dernieres.value.forEach { (id, n) ->
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("« $n » veut utiliser Dalvevio", fontWeight = FontWeight.Medium)
            Note("Nom déclaré par l'app elle-même : n'accepte que si tu viens de la lancer.")
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying remember on dalvevio and id keeps one click lambda per request across
                // recompositions, and weight(1f) on both buttons splits the row evenly.
                OutlinedButton(
                    onClick = remember(dalvevio, id) { { dalvevio.demandes.decider(id, false, 30) } }, modifier = Modifier.weight(1f),
                ) { Text("Refuser") }
                Button(
                    onClick = remember(dalvevio, id) { { dalvevio.demandes.decider(id, true, 30) } }, modifier = Modifier.weight(1f),
                ) { Text("Accepter") }
            }
        }
    }
}

/**
 * Puts the request list inside a titled Panneau. As an AnimatedVisibilityScope extension, it can
 * only be called within an animated visibility block.
 */
@Composable
internal fun AnimatedVisibilityScope.panneauDemandes(
    dernieres: MutableState<List<Pair<String, String>>>,
    dalvevio: Dalvevio,
) = Panneau("Demandes en attente") { listeDemandes(dernieres, dalvevio) }

@Composable
private fun FlowRowScope.pastillesApp(a: CleApp, servie: Variante?) {
    Pastille(Icones.vitesse, "${a.parMinute} demandes/min")
    // The memory chip appears only when a variant is being served, labelled with the name of its
    // level.
    if (servie != null) Pastille(Icones.memoire, "LFM3 Omni ${nomNiveau(servie.niveau)}", true)
}

/**
 * Hands the app to aRetirer, which opens the removal confirmation.
 */
private fun retirerApp(a: CleApp, aRetirer: MutableState<CleApp?>) {
    aRetirer.value = a
}

/*
 * Builds the body of the authorised-apps screen from a list of CleApp entries, with one block per
 * app: a header row, a flow of items, its consumption and a removal button. The caller supplies
 * the aRetirer state, and the button hands it over with the app rather than changing the list
 * itself.
 */

// Renders the list of authorised apps, each with its icon, name, usage dates,
// a flow of entries, its consumption and a removal button.
@Composable
internal fun ecranAppsContent(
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
            ) { pastillesApp(a, servie) }
            ConsoApp(dalvevio, a.id)
            // remember(a) keeps the same click lambda across recompositions and rebuilds it only
            // when the app changes.
            TextButton(onClick = remember(a) { { retirerApp(a, aRetirer) } }) {
                Text("Retirer l'autorisation", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}
