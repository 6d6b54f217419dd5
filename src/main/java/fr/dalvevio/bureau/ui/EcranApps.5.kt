/*
 * Draws parts of the app-key screen: the apps whose key has been removed, and a row of chips for
 * picking a per-minute limit from Consentement.LIMITES. The caller owns the state in MutableState
 * holders. The setters write into them, and the chips read limite.value, so a click recomposes
 * with the new chip selected.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import fr.dalvevio.bureau.porte.CleApp
import fr.dalvevio.coeur.Consentement

// ============================================================================
// ÉCRAN APPS — la gestion des clés.
// ============================================================================

@Composable
private fun ecranAppsRetirees(retirees: List<CleApp>) {
    // One row per removed key, in list order. An empty list draws nothing.
    for (a in retirees) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
        ) {
            // weight(1f) gives the text column all of the row's remaining width.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = a.nom.ifEmpty { "(sans nom)" },
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Note("Clé retirée : l'app reçoit un refus. Crée-lui une nouvelle clé pour la rétablir.")
            }
        }
    }
}

// Le nom saisi est tronqué à 80 caractères.
private fun ecranAppsSetNom(nom: MutableState<String>, it: String) {
    // Shorter input is stored unchanged, and a 100-character entry keeps its first 80.
    nom.value = it.take(80)
}

private fun ecranAppsSetLimite(limite: MutableState<Int>, l: Int) {
    limite.value = l
}

@Composable
private fun ecranAppsLimiteLabel(l: Int) {
    // A limit of 10 reads "10 / min".
    Text("$l / min")
}

// Une puce par limite proposée ; celle en cours est sélectionnée.
@Composable
private fun FlowRowScope.ecranAppsLimites(limite: MutableState<Int>) {
    Text(
        "Limite :",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelLarge,
    )
    for (l in Consentement.LIMITES) {
        // Only the chip equal to limite.value is selected, so a value missing from LIMITES selects
        // none. remember(l) keeps each chip's click lambda across recompositions.
        FilterChip(
            selected = limite.value == l,
            onClick = remember(l) { { ecranAppsSetLimite(limite, l) } },
            label = { ecranAppsLimiteLabel(l) },
        )
    }
}
