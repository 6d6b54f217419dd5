/*
 * Builds two small interface pieces: a banner for a busy port and a status dot. The banner asks
 * the modem for the next free port on the IO dispatcher, shows a placeholder until the answer
 * arrives, and then lets the user switch the camera to the rear device on that port. The dot's
 * halo pulses only when animations are on and the dot is active.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Button
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.Dalvevio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Bandeau « port occupé » : propose le prochain port libre, calculé hors du
// fil d'interface.
@Composable
fun BandeauPortOccupe(dalvevio: Dalvevio, port: Int) {
    // The state is null until proposerPort returns, and produceState restarts the lookup whenever
    // port changes, so an older answer is not kept for a new port.
    val propose by produceState<Int?>(null, port) {
        // withContext moves the lookup off the main thread, and the result is written back to the
        // state when it finishes.
        value = withContext(Dispatchers.IO) { dalvevio.modem.proposerPort(port) }
    }
    Panneau(titre = "Port occupé : $port") {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // While propose is null, the sentence ends with the fallback phrase instead of a
            // number.
            Text(
                "Les ports du modem viennent d'être rouverts. Utilisez le port " +
                    (propose ?: "libre suivant"),
                style = MaterialTheme.typography.body2,
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            Button(
                onClick = {
                    val p = propose
                    if (dalvevio != null && p != null) {
                        // p holds a local copy of propose so it can be smart-cast to Int, and the
                        // camera is set to the rear device opened on that port.
                        dalvevio.ui.camera.set(dalvevio.camera.appareilArriere(p))
                    }
                },
                enabled = dalvevio != null && propose != null,
            ) {
                // The ellipsis shows until the proposed port is known, and the button stays
                // disabled in the meantime.
                Text("Rouvrir sur port ${propose ?: "…"}")
            }
        }
    }
}

// Pastille : halo en respiration (pulse) autour d'un cœur ; immobile quand
// les animations sont coupées ou que la pastille est inactive.
@Composable
fun Pastille(couleur: Color, active: Boolean) {
    val vivant = animationsActives() && active
    // While vivant is true, alpha goes from 0.25 to 0.60 in 1600 ms and then reverses. Otherwise
    // it stays fixed at 0.35.
    val halo = if (vivant) {
        rememberInfiniteTransition(label = "pastille").animateFloat(
            initialValue = 0.25f,
            targetValue = 0.60f,
            animationSpec = infiniteRepeatable(
                tween(1600, easing = FastOutSlowInEasing),
                RepeatMode.Reverse,
            ),
            label = "halo",
        ).value
    } else 0.35f
    // The 22 dp halo is drawn first, so the centered 11 dp core, at full alpha, sits on top of it.
    Box(Modifier.size(22.dp), contentAlignment = Alignment.Center) {
        // Halo diffus
        Box(Modifier.size(22.dp).clip(CircleShape).background(couleur.copy(alpha = halo)))
        // Cœur
        Box(Modifier.size(11.dp).clip(CircleShape).background(couleur))
    }
}
