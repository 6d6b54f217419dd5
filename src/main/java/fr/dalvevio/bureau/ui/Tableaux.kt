package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Values under one second stay in whole milliseconds; otherwise one decimal with the French comma,
 * so 1234 gives "1,2 s" and 2000 gives "2,0 s", keeping the ",0" that secondes strips.
 */
private fun duree(ms: Long): String =
    if (ms < 1000) "$ms ms" else String.format(Locale.FRANCE, "%.1f s", ms / 1000.0)

/** Format court (français) : « 4 ms » / « 1,2 s », sans le « ,0 » des secondes rondes. */
private fun secondes(ms: Long): String =
    if (ms < 1000) "$ms ms" else
        String.format(Locale.FRANCE, "%.1f s", ms / 1000.0).replace(",0 ", " ")

/** Libellé court d'un matériel (« Processeur » / « Carte graphique »). */
fun materielCourt(gpu: Boolean): String = if (gpu) "Carte graphique" else "Processeur"

/** Nom d'affichage d'une app (d'après son id), avec repli sur l'id si l'app est inconnue ou sans nom. */
fun nomApp(dalvevio: Dalvevio, id: String): String =
    dalvevio.cles.liste().firstOrNull { it.id == id }?.nom.orEmpty().ifEmpty { id }

/**
 * Horloge : un instant qui avance régulièrement (à la seconde si [rapide],
 * toutes les 30 s sinon).
 */
@Composable
fun horloge(rapide: Boolean): Long {
    // remember keeps the timestamp across recompositions, and because it is state, each write
    // recomposes whatever reads the returned value.
    var maintenant by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on rapide, so switching the mode cancels the running loop and starts a new one that
    // reads the time right away with the new period.
    LaunchedEffect(rapide) {
        while (true) {
            maintenant = System.currentTimeMillis()
            // The loop stops only when the effect is cancelled, at this suspending delay, when the
            // key changes or the caller leaves composition.
            delay(if (rapide) 1000L else 30000L)
        }
    }
    return maintenant
}

/**
 * Icônes d'apps en ligne (au plus [max]), suivies de « +n » pour les apps en trop.
 * [taille] redimensionne les icônes.
 */
@Composable
fun RangeeIcones(dalvevio: Dalvevio, ids: List<String>, taille: Dp = 30.dp, max: Int = 7) {
    // Noms d'affichage des apps, dans l'ordre des ids.
    val noms = ids.map { nomApp(dalvevio, it) }
    Row(
        modifier = Modifier.semantics(mergeDescendants = true) {
            // mergeDescendants makes the whole row one accessibility node, so screen readers hear
            // every app name, including hidden overflow ones, or "Aucune app" for an empty list.
            contentDescription = if (noms.isEmpty()) "Aucune app"
            else "Apps réunies dans cette tuile : " + noms.joinToString(", ")
        },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // noms[i] lines up because noms was mapped from the same ids in order; max must not be
        // negative for take.
        ids.take(max).forEachIndexed { i, p ->
            IconeApp(p, noms[i], taille)
        }
        // With 9 ids and max 7, seven icons show, then "+2"; nothing follows when ids fit.
        if (ids.size > max) {
            Text("+${ids.size - max}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge)
        }
    }
}
