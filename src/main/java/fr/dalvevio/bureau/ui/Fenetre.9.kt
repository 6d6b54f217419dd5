/*
 * Builds the main window: FondLiquide is drawn first, beneath everything, then the tab switcher
 * and the content are placed by available width. The current tab is owned by the caller and only
 * reported back through choisir. Its content swaps through AnimatedContent, whose transition
 * follows dalvevio.anime.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio

/**
 * Threshold is inclusive: 600.dp selects the side column, while 599.dp falls back to the bottom
 * bar.
 */
private val LARGEUR_COLONNE    = 600.dp

@Composable
fun Fenetre(
    dalvevio: Dalvevio,
    onglet: Onglet,
    choisir: (Onglet) -> Unit,
) {
    val anime = dalvevio.anime
    val portOccupe = dalvevio.portOccupe
    BoxWithConstraints(Modifier.fillMaxSize()) {
        FondLiquide()
        // Wide windows get the side column, narrow ones the bottom bar.
        val large = maxWidth >= LARGEUR_COLONNE
        val contenu: @Composable (Modifier) -> Unit = { m ->
            val transition: AnimatedContentTransitionScope<Onglet>.() -> ContentTransform =
                remember(anime) { { fenetreTransition(anime, this) } }
            AnimatedContent(
                targetState = onglet,
                modifier = m,
                transitionSpec = transition,
                label = "onglet",
            ) { o -> fenetreContenuOnglet(large, dalvevio, choisir, portOccupe, this, o) }
        }
        if (large) {
            Row(Modifier.fillMaxSize(), Arrangement.Start, Alignment.Top) {
                ColonneVerre(onglet, choisir, dalvevio.version)
                // weight(1f) gives the content all width left after ColonneVerre.
                contenu(Modifier.weight(1f).fillMaxHeight())
            }
        } else {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                contenu(Modifier.fillMaxSize())
                // Declared after the content, so BarreVerre is drawn on top of it at the bottom
                // edge.
                BarreVerre(onglet, choisir, Modifier.align(Alignment.BottomCenter))
            }
        }
    }
}

@Composable
private fun barreVerreIcone(o: Onglet) = Icon(o.icone, null)
