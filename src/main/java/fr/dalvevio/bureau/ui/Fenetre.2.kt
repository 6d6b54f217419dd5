/*
 * Draws a fixed-width, full-height side column with one clickable row per Onglet entry and the
 * version label pinned to the bottom. The caller owns the selection: it passes the current tab in
 * and receives the clicked tab through choisir. The column keeps no selection state of its own,
 * only a hover source per row that drives that row's animated background.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Colonne latérale en verre : une ligne par onglet, la version en bas. */
@Composable
private fun ColonneVerre(courant: Onglet, choisir: (Onglet) -> Unit, version: String) {
    val t = teintesVerre()
    val c = MaterialTheme.colorScheme
    // The padding and width passed into verre place the panel itself, while the padding chained
    // after it insets the rows within that panel.
    Column(
        modifier = verre(
            Modifier.padding(start = 16.dp, top = 16.dp, bottom = 16.dp).width(196.dp).fillMaxHeight(),
            t, RoundedCornerShape(34.dp), 2.0f
        ).padding(horizontal = 12.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Rows follow the enum's declaration order, and equality with courant highlights exactly
        // one of them.
        Onglet.entries.forEach { o ->
            val choisi = o == courant
            // remember is keyed by call position, and the entry order never changes, so each tab
            // keeps its own hover source across recompositions.
            val source = remember { MutableInteractionSource() }
            val survole by source.collectIsHoveredAsState()
            // The when checks selection first, so a hovered selected row keeps the 0.22 primary
            // tint, and any change fades over 160 ms.
            val fond by animateColorAsState(
                when {
                    choisi -> c.primary.copy(alpha = 0.22f)
                    survole -> c.onSurface.copy(alpha = 0.06f)
                    else -> Color.Transparent
                }, tween(160), label = "survol"
            )
            // clip comes before background and clickable so both the fill and the ripple are
            // rounded, and padding comes last so the padded area still takes clicks.
            Row(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(min = 48.dp) // surface cliquable ample
                    .clip(RoundedCornerShape(24.dp)).background(fond)
                    .hoverable(source) // alimente l'état de survol
                    .pointerHoverIcon(PointerIcon.Hand)
                    .clickable { choisir(o) }.padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The description is null because the title beside the icon already names the tab.
                Icon(o.icone, null, tint = if (choisi) c.onSurface else c.onSurfaceVariant)
                Text(
                    o.titre,
                    color = if (choisi) c.onSurface else c.onSurfaceVariant,
                    fontWeight = if (choisi) FontWeight.SemiBold else FontWeight.Medium,
                    style = MaterialTheme.typography.labelLarge
                )
            }
        }
        // The weight takes up all the height the rows leave, which pushes the version text to the
        // bottom; this works because the column uses fillMaxHeight.
        Spacer(Modifier.weight(1f))
        Text(
            "Version ${version}", modifier = Modifier.padding(start = 16.dp), color = c.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
