/*
 * Renders the pieces of the app-access screen: a panel of pending requests, each settled by
 * calling dalvevio.demandes.decider with an accept or refuse flag, plus status chips for an app. The
 * list is read from dernieres through dernieresDemandes, so it follows changes to that state.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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
    dernieresDemandes(dernieres).forEach { (id, n) ->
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
private fun AnimatedVisibilityScope.panneauDemandes(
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
 * The arguments are swapped: retirer takes the target state first, then the app.
 */
private fun retirerApp(a: CleApp, aRetirer: MutableState<CleApp?>) = retirer(aRetirer, a)
