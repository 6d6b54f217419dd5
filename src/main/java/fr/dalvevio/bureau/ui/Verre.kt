/*
 * Supplies the app's Compose look: light and dark Material colour schemes, translucent glass
 * tints, a blurred drifting background and a glass panel. Each entry point reads
 * isSystemInDarkTheme itself, so all of them follow the system setting on their own. Whether to
 * animate is settled once per process, from an environment variable and, when estMac() is true, a
 * system defaults query; FondLiquide freezes its pose when that is off. Panneau combines
 * teintesVerre with the verre modifier, so panels share one set of glass tints.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import fr.dalvevio.bureau.systeme.estMac
import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/** Palette sombre. */
private val Sombre = darkColorScheme(
    primary = Color(0xFF6FD6EA),
    onPrimary = Color(0xFF00242C),
    primaryContainer = Color(0xFF0F5566),
    onPrimaryContainer = Color(0xFFCDF4FB),
    secondary = Color(0xFFA9B6FF),
    tertiary = Color(0xFFE3A7FF),
    background = Color(0xFF070B14),
    surface = Color(0xFF0C1220),
    onSurface = Color(0xFFEAF1F8),
    onSurfaceVariant = Color(0xFFB4C0CE),
    error = Color(0xFFFF8A80),
    outline = Color(0xFF5E6B7A),
)

/** Palette claire. */
private val Clair = lightColorScheme(
    primary = Color(0xFF0B6A80),
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFCDEFF6),
    onPrimaryContainer = Color(0xFF00313B),
    secondary = Color(0xFF4A55C8),
    tertiary = Color(0xFF8A3FB0),
    background = Color(0xFFF2F6FA),
    surface = Color(0xFFF7FAFD),
    onSurface = Color(0xFF0E1621),
    onSurfaceVariant = Color(0xFF465464),
    error = Color(0xFFB3261E),
    outline = Color(0xFF8593A3),
)

/**
 * Wraps content so MaterialTheme.colorScheme inside resolves to Sombre or Clair, and recomposes
 * with the system theme.
 */
@Composable
fun DalvevioTheme(contenu: @Composable () -> Unit) {
    // Suit le mode sombre du système.
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Sombre else Clair, content = contenu)
}

/**
 * Dark mode gets a faint white fill (alpha 0.07) because the background is dark; light mode needs
 * a much more opaque fill (0.58) to read as glass.
 */
private fun teintes(sombre: Boolean) =
    if (sombre) TeintesVerre(
        remplissage = Color.White.copy(alpha = 0.07f),
        refletHaut = Color.White.copy(alpha = 0.32f),
        refletBas = Color.White.copy(alpha = 0.04f),
        dense = Color(0xFF101828).copy(alpha = 0.86f),
        sombre = true,
    )
    else TeintesVerre(
        remplissage = Color.White.copy(alpha = 0.58f),
        refletHaut = Color.White.copy(alpha = 0.95f),
        refletBas = Color.White.copy(alpha = 0.25f),
        dense = Color(0xFFF7FAFD).copy(alpha = 0.9f),
        sombre = false,
    )

@Composable
fun teintesVerre() = teintes(isSystemInDarkTheme())

/**
 * Animations désactivées si l'env `DALVEVIO_SANS_ANIMATION=1` est posée ou, sur
 * macOS, si `defaults read com.apple.universalaccess reduceMotion` renvoie 1.
 */
private val ANIMATIONS: Boolean by lazy {
    // Lazy, so it is computed once per process: later changes to the variable or the accessibility
    // setting are not seen. Only the exact string "1" disables animation, and the && short-circuit
    // means the defaults process is only spawned when the variable does not disable it.
    System.getenv("DALVEVIO_SANS_ANIMATION") != "1"
        && !(estMac() && reduireAnimationsMac())
}

/**
 * Any exception, such as the binary failing to start, is caught and gives false, so animations
 * stay on.
 */
private fun reduireAnimationsMac(): Boolean = runCatching {
    val p = ProcessBuilder(
        "/usr/bin/defaults", "read", "com.apple.universalaccess", "reduceMotion",
    ).redirectErrorStream(true).start()
    // The merged stdout and stderr are read to the end before waiting, so the child never blocks
    // on a full pipe.
    val sortie = p.inputStream.bufferedReader().readText().trim()
    // If waitFor times out it returns false and exitValue is never called. A non-zero exit or any
    // output other than "1" after trimming, such as "0", also yields false.
    p.waitFor(2, TimeUnit.SECONDS) && p.exitValue() == 0 && sortie == "1"
}.getOrDefault(false)

/**
 * Returns the cached flag; it is not state, so toggling the setting does not recompose anything.
 */
@Composable
fun animationsActives() = ANIMATIONS

/**
 * Fond animé : trois nappes de couleur floues qui dérivent lentement sur une base
 * unie. Reste fixe quand les animations sont désactivées.
 */
@Composable
fun FondLiquide(modifier: Modifier = Modifier) {
    val sombre = isSystemInDarkTheme()
    // The dark base equals the Sombre background, so the backdrop blends with the dark scheme.
    val base = if (sombre) Color(0xFF070B14) else Color(0xFFEEF3F8)
    val nappes = if (sombre)
        listOf(Color(0xFF0E7C93), Color(0xFF3A3FB8), Color(0xFF6B2C8F))
    else
        listOf(Color(0xFF8FDCEB), Color(0xFFB9C2FF), Color(0xFFF0C6F4))

    val anime = animationsActives()
    // The phase runs linearly from 0 to 2π over 48 s and restarts. With animation off it is fixed
    // at 0.6, which gives a static, off-centre layout.
    val t = if (anime) {
        rememberInfiniteTransition(label = "fond").animateFloat(
            initialValue = 0f,
            targetValue = (2f * PI).toFloat(),
            animationSpec = infiniteRepeatable(
                animation = tween(durationMillis = 48_000, easing = LinearEasing),
                repeatMode = RepeatMode.Restart,
            ),
            label = "phase",
        ).value
    } else 0.6f

    Box(modifier = modifier.fillMaxSize().background(base)) {
        // Trois halos radiaux flous dont les centres suivent la phase.
        Canvas(Modifier.fillMaxSize().blur(90.dp)) {
            val w = size.width; val h = size.height
            // Each halo's radius is 0.55 of the larger side; on a 1000×600 canvas that is 550 px.
            val c = max(w, h) * 0.55f
            // At t = 0 on 1000×600 the centres are (300, 108), (850, 312) and about (459, 558):
            // the factors are 0.30 and 0.18, 0.85 and 0.52, then 0.35 + 0.12·sin 2 ≈ 0.459 and
            // 0.93.
            val centres = listOf(
                Offset(w * (0.20f + 0.10f * cos(t)), h * (0.18f + 0.06f * sin(t))),
                Offset(w * (0.85f + 0.08f * sin(t * 1.3f)), h * (0.42f + 0.10f * cos(t))),
                Offset(w * (0.35f + 0.12f * sin(t + 2f)), h * (0.88f + 0.05f * cos(t * 0.8f))),
            )
            // Index i pairs each centre with nappes[i]. The gradient fades to transparent exactly
            // at radius c, so no circle edge shows, even before the blur.
            centres.forEachIndexed { i, centre ->
                drawCircle(
                    Brush.radialGradient(
                        listOf(nappes[i].copy(alpha = if (sombre) 0.55f else 0.65f), Color.Transparent),
                        center = centre,
                        radius = c,
                    ),
                    radius = c,
                    center = centre,
                )
            }
        }
    }
}

/**
 * Surface vitrée : dégradé vertical de la teinte et liseré dégradé de 1 dp.
 * [opacite] > 1 utilise la teinte dense.
 */
fun Modifier.verre(t: TeintesVerre, forme: Shape = RoundedCornerShape(28.dp), opacite: Float = 1f): Modifier {
    // Only the comparison with 1 matters: values at or below 1 keep the normal fill.
    val remplissage = if (opacite > 1f) t.dense else t.remplissage
    // Clipping first confines the background to the shape. The top stop has 1.7× the alpha, capped
    // at 1: 0.07 becomes 0.119, and the light dense 0.9 caps at 1.
    return clip(forme)
        .background(Brush.verticalGradient(listOf(
            remplissage.copy(alpha = (remplissage.alpha * 1.7f).coerceAtMost(1f)),
            remplissage)))
        .border(1.dp, Brush.verticalGradient(listOf(t.refletHaut, t.refletBas)), forme)
}

/** Panneau vitré avec titre facultatif ; sa taille s'anime quand le contenu change. */
@Composable
fun Panneau(titre: String?, modifier: Modifier = Modifier, contenu: @Composable () -> Unit) {
    val t = teintesVerre()
    // verre precedes animateContentSize, so the glass tracks the animated size. Padding comes
    // last, so it insets the content inside the glass.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .verre(t)
            .animateContentSize()
            .padding(horizontal = 20.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // A null title adds no child, so no 10 dp gap appears above the content.
        if (titre != null) {
            Text(titre, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        }
        contenu()
    }

}
