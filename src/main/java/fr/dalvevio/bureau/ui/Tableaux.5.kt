/*
 * Renders a labelled bar in Compose: a header row with the label and value, over a thin rounded
 * track whose fill width is animated toward the clamped fraction. Because the animation always has
 * a numeric target, the fill glides between values rather than jumping.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Label and value on one line, with a bar below whose filled width follows the
// animated fraction (clamped to 0..1). A null fraction shows only the empty track.
@Composable
fun Barre(libelle: String, valeur: String, fraction: Float?, couleur: Color) {
    val c = MaterialTheme.colorScheme
    // A null fraction becomes 0 so the animation still has a target, and out-of-range input is
    // clamped first; for example 1.4 animates to 1 and -0.2 to 0.
    val f by animateFloatAsState((fraction ?: 0f).coerceIn(0f, 1f), tween(500), label = "barre")
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(libelle, color = c.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            // The weighted spacer takes all leftover width, pushing the value text to the row's
            // end.
            Spacer(Modifier.weight(1f))
            Text(
                valeur,
                modifier = Modifier.padding(start = 8.dp),
                color = if (fraction == null) c.onSurfaceVariant else c.onSurface,
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Box(
            Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(c.onSurface.copy(alpha = 0.08f))
        ) {
            // When fraction turns null, the fill disappears at once instead of shrinking through
            // the animation toward 0.
            if (fraction != null) {
                Box(
                    Modifier
                        .fillMaxWidth(f)
                        .height(8.dp)
                        .clip(RoundedCornerShape(4.dp))
                        .background(couleur)
                )
            }
        }
    }
}
