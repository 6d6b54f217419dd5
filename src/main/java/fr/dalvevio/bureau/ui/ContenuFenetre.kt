/*
 * Draws one full-width clickable row whose background fades in while the pointer hovers over it. A
 * single remembered interaction source links the pieces: hoverable reports pointer enter and exit
 * into it, the collected hover flag picks the target colour, and the colour animation smooths the
 * change. A click anywhere on the row calls the supplied callback.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio

/** Ligne cliquable : icône, titre, valeur courante et une flèche ; un clic appelle [ouvrir]. */
@Composable
fun Raccourci(icone: ImageVector, titre: String, valeur: String, ouvrir: () -> Unit) {
    // remember keeps one source across recompositions; it must be the same object passed to
    // hoverable below, or the hover flag never changes.
    val survol = remember { MutableInteractionSource() }
    val survole by survol.collectIsHoveredAsState()
    // Hovered targets onSurface at 6% alpha, otherwise transparent, animated over 160 ms so the
    // tint fades instead of snapping.
    val champ by animateColorAsState(
        if (survole) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f) else Color.Transparent,
        tween(160),
        label = "survol",
    )
    // Order matters: clip precedes background and clickable so the tint and ripple follow the 14
    // dp corners, and padding comes last so the whole row, padding included, reacts to hover and
    // clicks.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(champ)
            .hoverable(interactionSource = survol)
            .pointerHoverIcon(PointerIcon.Hand)
            .clickable(onClick = ouvrir)
            .padding(horizontal = 6.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icone, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.width(14.dp))
        // Unweighted children are measured first, so the value and arrow keep their width and the
        // title takes what is left.
        Text(titre, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Text(valeur, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        Icon(
            Icones.fleche,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/*
 * Builds the main window's content. It wraps the window content in the theme and passes
 * visibility and an icon loader down through composition locals. While aPropos is true, it also
 * shows an "À propos" dialog.
 */

@Composable
internal fun lancerInterfaceContent(
    visible: MutableState<Boolean>, dalvevio: Dalvevio, onglet: MutableState<Onglet>, aPropos: MutableState<Boolean>
) {
    // remember keeps the result of sourceIcones(dalvevio) across recompositions, so it is computed
    // once for as long as this composable stays in the composition.
    val icones = remember { sourceIcones(dalvevio) }
    DalvevioTheme {
        CompositionLocalProvider(
            LocalFenetreVisible provides visible.value,
            LocalIcones provides icones,
        ) {
            contenuFenetre(dalvevio, onglet)
        }

        if (aPropos.value) {
            // Dismissing the dialog and pressing OK both only set aPropos to false, and the
            // next recomposition then drops the dialog.
            AlertDialog(
                onDismissRequest = remember { { aPropos.value = false } },
                icon = { Icon(Icons.Default.Info, contentDescription = null) },
                title = { Text(text = "À propos") },
                confirmButton = { boutonAPropos(aPropos) },
                text = { versionTexte(dalvevio) },
            )
        }
    }
}
