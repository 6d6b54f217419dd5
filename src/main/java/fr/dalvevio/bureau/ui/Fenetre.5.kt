/*
 * Shows an app icon, loading its bitmap asynchronously through a loader read from a composition
 * local. Until the loader returns, or if it returns null, a rounded tile is drawn instead,
 * coloured by a hue taken from the key and showing the name's first letter. An ancestor must
 * provide the loader, or reading it throws.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Draws an application's icon or, while none is loaded, a coloured tile with its initial.
private typealias IconesLoader = suspend (cle: String, nom: String) -> ImageBitmap?

private val LocalIcones = compositionLocalOf<IconesLoader> { error("IconesLoader non fourni") }

@Composable
fun IconeApp(cle: String, nom: String, taille: Dp = 44.dp) {
    val icones = LocalIcones.current
    // The state starts at null and the loader restarts whenever cle or nom changes.
    val image by produceState<ImageBitmap?>(null, cle, nom) { value = icones(cle, nom) }
    // The corner radius is 28% of the size, so 44.dp gives about 12.3.dp.
    val forme = RoundedCornerShape(taille * 0.28f)
    // This local copy lets the delegated value smart-cast to non-null.
    val img = image
    if (img != null) {
        Image(
            img,
            contentDescription = null,
            modifier = Modifier.size(taille).clip(forme),
        )
    } else {
        // Stable hue derived from the key
        val teinte = remember(cle) {
            // hashCode can be negative and Kotlin's % keeps the sign, so -370 gives -10, which is
            // shifted to 350, keeping the hue in 0..359.
            val h = (cle.hashCode() % 360).let { if (it < 0) it + 360 else it }
            Color.hsv(h.toFloat(), 0.45f, 0.75f)
        }
        Box(
            Modifier.size(taille).clip(forme).background(teinte),
            contentAlignment = Alignment.Center,
        ) {
            // A blank name gives "?", and "  maps" gives "M".
            Text(
                nom.trim().take(1).uppercase().ifEmpty { "?" },
                color = Color.White,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}
