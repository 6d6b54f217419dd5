/*
 * Builds two private pieces of the window: the navigation bar items that switch tabs, and the
 * content of a banner for a local port that is already taken. Both only draw. The caller passes
 * the current tab and the selection callback, or the port, the Dalvevio instance and the state
 * holding a proposed port.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import fr.dalvevio.bureau.Dalvevio

/**
 * Extends RowScope, so it must be called inside a navigation bar's row. Since courant is a
 * non-null entry, exactly one item is highlighted.
 */
@Composable
private fun RowScope.barreVerreItems(courant: Onglet, choisir: (Onglet) -> Unit) {
    // Un item par onglet ; l'indicateur de sélection reprend la couleur primaire atténuée.
    Onglet.entries.forEach { onglet ->
        NavigationBarItem(
            selected = onglet == courant,
            onClick = { choisir(onglet) },
            icon = { Icon(onglet.icone, contentDescription = null) },
            label = { Text(onglet.titre, maxLines = 1) },
            colors = NavigationBarItemDefaults.colors(
                indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.22f),
            ),
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
        )
    }
}

@Composable
private fun bandeauPortOccupeContenu(port: Int, dalvevio: Dalvevio, propose: State<Int?>) {
    Text("Une autre app (ou un autre Dalvevio) utilise déjà le port $port : les apps de cet ordinateur ne peuvent pas joindre Dalvevio.")
    // Reading propose.value subscribes this composable, so the banner redraws when a proposal
    // arrives. The elvis branch runs only when the value is null, because the let block returns
    // Unit.
    propose.value?.let { p ->
        Button(onClick = { dalvevio.changerPort(p) }) { Text("Utiliser le port $p") }
    } ?: Text("Choisis un autre port dans Apps › Porte locale.")
}
