/*
 * Small Compose helpers for the UI: theme-styled text for notes, intros and errors, a counter that
 * ticks so that any composable reading it redraws periodically, and French-locale formatting of
 * numbers, byte sizes and levels.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.dalvevio.coeur.Niveau
import kotlinx.coroutines.delay
import java.text.NumberFormat
import java.util.Locale

/** Locale fixe pour formater les nombres (separateur de milliers lisible). */
private val nombres: NumberFormat = NumberFormat.getInstance(Locale.FRANCE)

/** Incrementeur periodique pour rafraichir l'affichage. */
@Composable
fun battement(ms: Long = 1000): Int {
    // remember keeps the count across recompositions; without it every redraw would reset it to 0.
    var n by remember { mutableIntStateOf(0) }
    // Keyed on ms: a new interval cancels this loop and starts another, while n keeps its value.
    // The loop stops only when the caller leaves composition and its coroutine is cancelled.
    LaunchedEffect(ms) {
        while (true) {
            delay(ms)
            n++
        }
    }
    return n
}

/**
 * The default colour is taken from the current theme at each call.
 */
@Composable
fun Note(texte: String, couleur: Color = MaterialTheme.colorScheme.onSurfaceVariant) {
    Text(texte, color = couleur, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun Intro(texte: String) {
    Text(
        texte,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(horizontal = 4.dp)
    )
}

@Composable
fun Erreur(texte: String) {
    Text(texte, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
}

/** Formate un entier avec separateur de milliers. */
fun nombre(n: Long): String = nombres.format(n)

/** Octets -> gigaoctets, precision a 0,01 Go. */
fun go(octets: Long): String = String.format(Locale.FRANCE, "%.2f Go", octets / 1e9)

/**
 * Maps each level to its lowercase French label for display.
 */
fun nomNiveau(n: Niveau): String = when (n) {
    Niveau.LEGER -> "léger"
    Niveau.STANDARD -> "standard"
    Niveau.LOURD -> "lourd"
}
