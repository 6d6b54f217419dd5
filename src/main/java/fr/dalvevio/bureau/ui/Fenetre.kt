/*
 * Sets up the desktop window shell. Key events become tab-switching actions through raccourci, and
 * the opening size comes from an environment variable clamped to fixed bounds. Composables read
 * shared values through composition locals. Fenetre collects dalvevio's port state and animation
 * flag, while BarreVerre draws a transparent navigation bar over a verre shape.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.NavigationBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.application
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.systeme.estWindows
import java.text.NumberFormat
import java.util.Locale

/**
 * Reads true when no provider is present; reads are tracked, so a new provided value recomposes
 * only the readers.
 */
val LocalFenetreVisible = compositionLocalOf { true }

/** Largeur d'une colonne de contenu. */
private val LARGEUR_COLONNE = 760.dp

/**
 * The default loader returns null for every model and bundle pair, so no icon appears unless a
 * scope provides a real loader.
 */
val LocalIcones = staticCompositionLocalOf<suspend (modeleId: String, bundleId: String) -> ImageBitmap?> { { _, _ -> null } }

/**
 * Formats integers with French digit grouping.
 */
private val nombres = NumberFormat.getIntegerInstance(Locale.FRANCE)

/** Raccourcis clavier : Cmd (Ctrl sous Windows)+1..5 change d'onglet,
 *  Cmd+W donne une action sans onglet. */
fun raccourci(e: KeyEvent): ActionClavier? {
    // Key-up events are ignored, so a press and its release do not give two actions.
    if (e.type != KeyEventType.KeyDown) return null
    // Windows uses Ctrl, other systems use Meta (Cmd).
    val mod = if (estWindows()) e.isCtrlPressed else e.isMetaPressed
    // Adding Alt or Shift cancels the shortcut, e.g. Cmd+Shift+1 returns null.
    if (!mod || e.isAltPressed || e.isShiftPressed) return null
    return when (e.key) {
        Key.One -> ActionClavier(Onglet.ACCUEIL)
        Key.Two -> ActionClavier(Onglet.MODELES)
        Key.Three -> ActionClavier(Onglet.APPS)
        Key.Four -> ActionClavier(Onglet.SERVEURS)
        Key.Five -> ActionClavier(Onglet.ESSAI)
        // A null tab marks the action that is not a tab switch.
        Key.W -> ActionClavier(null)
        else -> null
    }
}

/** Taille d'ouverture : 1000×760 par défaut ; surchargeable par
 *  DALVEVIO_FENETRE=LARGEURxHAUTEUR. */
private fun tailleInitiale(): DpSize {
    // "1280x800" gives [1280, 800]. "1280x" leaves one number after mapNotNull, which fails the
    // size check and falls back to 1000×760; only a lowercase x splits.
    val (l, h) = System.getenv("DALVEVIO_FENETRE")
        ?.split('x')
        ?.mapNotNull { it.trim().toIntOrNull() }
        ?.takeIf { it.size == 2 }
        ?: listOf(1000, 760)
    // Out-of-range values are clamped, e.g. 200x5000 becomes 420×3000.
    return DpSize(l.coerceIn(420, 3000).dp, h.coerceIn(480, 3000).dp)
}

/**
 * With exitProcessOnExit false, closing the application returns to the caller instead of ending
 * the JVM.
 */
fun lancerInterface(dalvevio: Dalvevio, fond: Boolean = false, quitter: () -> Unit) = application(exitProcessOnExit = false) {
}

@Composable
fun Fenetre(dalvevio: Dalvevio, onglet: Onglet, choisir: (Onglet) -> Unit) {
// Each new portOccupe value recomposes Fenetre.
val portOccupe by dalvevio.portOccupe.collectAsState()
val anime = animationsActives()
BoxWithConstraints(Modifier.fillMaxSize()) {
}
}

@Composable
private fun BarreVerre(
    courant: Onglet,
    choisir: (Onglet) -> Unit,
    modifier: Modifier = Modifier,
) {
    val t = teintesVerre()
    Box(
        modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        Alignment.TopStart,
    ) {
        // A transparent container, zero tonal elevation and zero insets let the verre background
        // show through without extra system padding.
        NavigationBar(
            Modifier.fillMaxWidth().verre(t, RoundedCornerShape(34.dp), flou = 2f),
            containerColor = Color.Transparent,
            tonalElevation = 0.dp,
            windowInsets = WindowInsets(0),
        ) {
        }
    }
}
