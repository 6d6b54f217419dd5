/*
 * Sets up the desktop window shell. Key events become tab-switching actions through raccourci, and
 * the opening size comes from an environment variable clamped to fixed bounds. Composables read
 * shared values through composition locals. lancerInterface runs the application: the tray, the
 * desktop menu hooks and the window, which hides instead of closing. Fenetre collects dalvevio's
 * port state and animation flag, while BarreVerre draws a transparent navigation bar over a verre
 * shape.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState
import fr.dalvevio.bureau.Dalvevio
import fr.dalvevio.bureau.communaute.EtatCommunaute
import fr.dalvevio.bureau.systeme.estWindows
import fr.dalvevio.coeur.AppsDalvevio
import fr.dalvevio.coeur.Niveau
import java.text.NumberFormat
import java.util.Locale
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Reads true when no provider is present; reads are tracked, so a new provided value recomposes
 * only the readers.
 */
val LocalFenetreVisible = compositionLocalOf { true }

/** Largeur d'une colonne de contenu. */
private val LARGEUR_COLONNE = 760.dp

/**
 * Source des icônes d'apps : résout un identifiant de paquet (ou un nom d'app) en image Compose.
 * The default loader returns null for every key and name pair, so no icon appears unless a
 * scope provides a real loader.
 */
val LocalIcones = staticCompositionLocalOf<suspend (cle: String?, nom: String?) -> ImageBitmap?> { { _, _ -> null } }

/** Raccourcis clavier : Cmd (Ctrl sous Windows)+1..5 change d'onglet,
 *  Cmd+W donne une action sans onglet. */
internal fun raccourci(e: KeyEvent): ActionClavier? {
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
fun Dalvevio.lancerInterface(fond: Boolean = false, quitter: () -> Unit) = application(exitProcessOnExit = false) {
    val dalvevio = this@lancerInterface
    val onglet = remember { mutableStateOf(Onglet.initial()) }
    // Avec --fond (lancement à l'ouverture de session), la fenêtre attend cachée.
    val visible = remember { mutableStateOf(!fond) }
    val aPropos = remember { mutableStateOf(false) }
    val communaute = dalvevio.communaute.collectAsState()
    val pause = dalvevio.pauseJusqua.collectAsState()
    val ouvrir: (Onglet?) -> Unit = remember { { cible -> ouvrirOnglet(onglet, visible, cible) } }
    val tray = rememberTrayState()
    // Un clic sur l'icône montre la fenêtre sur son onglet courant.
    Tray(
        icon = remember { IconeDalvevio(true) },
        state = tray,
        tooltip = "Dalvevio",
        onAction = { ouvrir(null) },
    ) { menuTray(dalvevio, quitter, communaute, pause, ouvrir, visible) }
    LaunchedEffect(Unit) {
        brancherMenu(ouvrir, aPropos, quitter, visible)
        ecouterDemandesAcces(dalvevio, tray, ouvrir)
    }
    // La fenêtre reste composée et la fermer la cache seulement : application ne rend la main
    // qu'une fois toutes les fenêtres parties, et Main arrêterait alors Dalvevio.
    Window(
        onCloseRequest = { visible.value = false },
        state = rememberWindowState(size = tailleInitiale()),
        visible = visible.value,
        title = "Dalvevio",
        icon = remember { iconeApp() },
        onKeyEvent = remember { raccourcisClavier(onglet, visible) },
    ) {
        LaunchedEffect(Unit) { tailleMinimale(this@Window) }
        // Relancé à chaque changement de visibilité : remontrée, la fenêtre passe au premier plan.
        LaunchedEffect(visible.value) { mettreAuPremierPlan(this@Window, visible) }
        lancerInterfaceContent(visible, dalvevio, onglet, aPropos)
    }
}

/*
 * Builds the main window: FondLiquide is drawn first, beneath everything, then the tab switcher
 * and the content are placed by available width. The current tab is owned by the caller and only
 * reported back through choisir. Its content swaps through AnimatedContent, whose transition
 * follows animationsActives().
 */

/**
 * Threshold is inclusive: 600.dp selects the side column, while 599.dp falls back to the bottom
 * bar.
 */
private val SEUIL_COLONNE = 600.dp

@Composable
fun Fenetre(
    dalvevio: Dalvevio,
    onglet: Onglet,
    choisir: (Onglet) -> Unit,
) {
    // Each new portOccupe value recomposes Fenetre.
    val portOccupe by dalvevio.portOccupe.collectAsState()
    val anime = animationsActives()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        FondLiquide()
        // Wide windows get the side column, narrow ones the bottom bar.
        val large = maxWidth >= SEUIL_COLONNE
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

/**
 * Fondu entre onglets : l'entrant apparaît en 220 ms pendant que le sortant s'efface en 120 ms ;
 * sans animations, les onglets s'échangent d'un coup.
 */
private fun fenetreTransition(
    anime: Boolean,
    transition: AnimatedContentTransitionScope<Onglet>,
): ContentTransform =
    if (anime) fadeIn(tween(220)) togetherWith fadeOut(tween(120))
    else EnterTransition.None togetherWith ExitTransition.None

/**
 * La page d'un onglet : une colonne défilante de largeur bornée, avec l'en-tête de l'onglet, le
 * bandeau du port occupé et l'écran de l'onglet. La marge du bas (32dp à côté de la colonne
 * latérale, 112dp sinon) dégage la barre du bas.
 */
@Composable
private fun fenetreContenuOnglet(
    large: Boolean,
    dalvevio: Dalvevio,
    choisir: (Onglet) -> Unit,
    portOccupe: Int?,
    scope: AnimatedContentScope,
    o: Onglet,
) {
    Box(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        contentAlignment = Alignment.TopCenter,
    ) {
        Column(
            Modifier
                .widthIn(max = LARGEUR_COLONNE)
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(top = 20.dp, bottom = if (large) 32.dp else 112.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Row(
                Modifier.padding(start = 4.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (o == Onglet.ACCUEIL) {
                    // The icon is computed once and kept across recompositions while the home
                    // branch stays in the composition.
                    val icone = remember { iconeApp() }
                    Image(icone, null, Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)))
                }
                // Home shows the fixed name "Dalvevio"; every other tab shows its titre.
                Text(
                    if (o == Onglet.ACCUEIL) "Dalvevio" else o.titre,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.displaySmall,
                )
            }
            // The occupied-port banner appears above every tab's screen whenever portOccupe is
            // non-null.
            portOccupe?.let { BandeauPortOccupe(dalvevio, it) }
            // Each Onglet value needs a branch here. Only EcranAccueil receives a callback that can
            // switch tabs.
            when (o) {
                Onglet.ACCUEIL -> EcranAccueil(dalvevio, choisir)
                Onglet.MODELES -> EcranModele(dalvevio)
                Onglet.APPS -> EcranApps(dalvevio)
                Onglet.SERVEURS -> EcranPartage(dalvevio)
                Onglet.ESSAI -> EcranEssai(dalvevio)
            }
        }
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
            Modifier.fillMaxWidth().verre(t, RoundedCornerShape(34.dp), opacite = 2f),
            containerColor = Color.Transparent,
            tonalElevation = 0.dp,
            windowInsets = WindowInsets(0),
        ) {
            barreVerreItems(courant, choisir)
        }
    }
}

/*
 * Draws a fixed-width, full-height side column with one clickable row per Onglet entry and the
 * version label pinned to the bottom. The caller owns the selection: it passes the current tab in
 * and receives the clicked tab through choisir. The column keeps no selection state of its own,
 * only a hover source per row that drives that row's animated background.
 */

/** Colonne latérale en verre : une ligne par onglet, la version en bas. */
@Composable
private fun ColonneVerre(courant: Onglet, choisir: (Onglet) -> Unit, version: String) {
    val t = teintesVerre()
    val c = MaterialTheme.colorScheme
    // The padding and width passed into verre place the panel itself, while the padding chained
    // after it insets the rows within that panel.
    Column(
        modifier = Modifier.padding(start = 16.dp, top = 16.dp, bottom = 16.dp).width(196.dp).fillMaxHeight()
            .verre(t, RoundedCornerShape(34.dp), 2.0f)
            .padding(horizontal = 12.dp, vertical = 18.dp),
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

/*
 * Builds small interface pieces: a banner for a busy port, a status dot and a labelled pill. The
 * banner asks Dalvevio for the next free port on the IO dispatcher and offers to move the local
 * door to it once the answer arrives. The dot's halo pulses only when animations are on and the
 * dot is active.
 */

// Bandeau « port occupé » : propose le prochain port libre, calculé hors du
// fil d'interface.
@Composable
fun BandeauPortOccupe(dalvevio: Dalvevio, port: Int) {
    // The state is null until portLibre returns, and produceState restarts the lookup whenever
    // port changes, so an older answer is not kept for a new port.
    val propose = produceState<Int?>(null, port) {
        // withContext moves the lookup off the main thread, and the result is written back to the
        // state when it finishes.
        value = withContext(Dispatchers.IO) { verifierPortLibre(dalvevio, port) }
    }
    Panneau(titre = "Port occupé : $port") { bandeauPortOccupeContenu(port, dalvevio, propose) }
}

// Pastille : halo en respiration (pulse) autour d'un cœur ; immobile quand
// les animations sont coupées ou que la pastille est inactive.
@Composable
fun Pastille(couleur: Color, actif: Boolean) {
    val vivant = animationsActives() && actif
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

/** Pastille étiquetée : une icône et un court texte dans une capsule ; [teinte] la colore. */
@Composable
fun Pastille(icone: ImageVector, texte: String, teinte: Boolean = false) {
    val c = MaterialTheme.colorScheme
    Row(
        Modifier.clip(CircleShape)
            .background(if (teinte) c.primary.copy(alpha = 0.16f) else c.onSurface.copy(alpha = 0.06f))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icone, null, Modifier.size(16.dp), tint = if (teinte) c.primary else c.onSurfaceVariant)
        Text(texte, style = MaterialTheme.typography.labelMedium)
    }
}

/*
 * Provides small Compose building blocks for compact settings sections, along with an app icon
 * source. The blocks are a full-width label and switch row and a faint divider. sourceIcones
 * builds a suspend function that callers supply through LocalIcones. That function turns a key or
 * an app name into a package, loads the bitmap on the IO dispatcher, and keeps the result in a map
 * owned by that one source.
 */

/** Une ligne [libellé | interrupteur] pleine largeur, pour les sections compactes. */
@Composable
fun Ligne(texte: String, valeur: Boolean, actif: Boolean = true, change: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all width left after the spacer and switch, so the switch
        // stays at the right edge whatever the text length.
        Text(texte, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(8.dp))
        // The switch only reports the new value through change; it keeps showing valeur until the
        // caller updates it.
        Switch(
            valeur,
            change,
            enabled = actif,
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
        )
    }
}

/** Un séparateur discret. */
@Composable
fun Separateur() {
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f))
}

/**
 * Fabrique la source d'icônes du bureau, adossée au catalogue d'apps de [dalvevio]. Résout un
 * identifiant de paquet en image Compose, chargée sur [Dispatchers.IO].
 *
 * Tolérant à deux formes d'identifiant : un paquet canonique, consulté tel quel, ou un nom
 * d'application, converti en paquet via le catalogue.
 */
fun sourceIcones(dalvevio: Dalvevio): suspend (String?, String?) -> ImageBitmap? {
    // Cache partagé ; getOrPut n'est pas atomique : deux coroutines sur le même paquet
    // peuvent charger deux fois (bénin).
    val memoire = ConcurrentHashMap<String, Optional<ImageBitmap>>()
    // The first argument counts only if it passes paquetValide; otherwise the second is looked up
    // in the catalogue's current app list.
    return { cle, nom ->
        // Paquet canonique → reconnu tel quel ; nom d'app → converti. Sinon, rien.
        val paquet = if (AppsDalvevio.paquetValide(cle)) cle
        else nom?.let { dalvevio.icones.paquetDuNom(it, dalvevio.catalogueApps.apps.value) }
        // Unresolved names return null without touching the cache.
        if (paquet == null) {
            null
        } else {
            // Mémoire : évite de recharger une icône déjà connue.
            memoire.getOrPut(paquet) {
                // Optional lets a null load be cached too, since ConcurrentHashMap rejects null
                // values, so a missing icon is not retried by this source.
                Optional.ofNullable(withContext(Dispatchers.IO) { iconeSource(dalvevio, paquet) })
            }.orElse(null)
        }
    }
}

/*
 * Shows an app icon, loading its bitmap asynchronously through a loader read from a composition
 * local. Until the loader returns, or if it returns null, a rounded tile is drawn instead,
 * coloured by a hue taken from the key and showing the name's first letter. Without a provider,
 * the default loader returns null and the tile stays.
 */

// Draws an application's icon or, while none is loaded, a coloured tile with its initial.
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

/*
 * Small Compose helpers for the UI: theme-styled text for notes, intros and errors, a counter that
 * ticks so that any composable reading it redraws periodically, and French-locale formatting of
 * numbers, byte sizes and levels.
 */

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

/*
 * Wires the tray menu and window content to shared Compose state, where the current tab and window
 * visibility live in MutableState holders passed in by the caller. Tray items forward pause
 * requests to Dalvevio and open or hide the window. The window content writes the user's chosen tab
 * back into the same tab state.
 */

/** Affiche la fenêtre, sur l'onglet demandé s'il y en a un. */
fun ouvrirOnglet(onglet: MutableState<Onglet>, visible: MutableState<Boolean>, cible: Onglet?) {
    // A null target leaves the previously selected tab in place.
    if (cible != null) onglet.value = cible
    visible.value = true
}

/** Menu de l'icône de la barre des tâches : état, pauses, ouverture de la fenêtre et sortie. */
@Composable
fun MenuScope.menuTray(
    dalvevio: Dalvevio, quitter: () -> Unit, communaute: State<EtatCommunaute>, pause: State<Long?>,
    ouvrir: (Onglet?) -> Unit, visible: MutableState<Boolean>,
) {
    // Disabled, so this item only displays status and does nothing when clicked.
    Item(Textes.etat(communaute.value.decision, communaute.value.enCours, dalvevio.finDePause()), enabled = false, onClick = {})
    Separator()
    // Example: a pause whose end timestamp is already past hides "Reprendre", even though the
    // value is non-null.
    pause.value?.let { if (it > System.currentTimeMillis()) Item("Reprendre", onClick = remember(dalvevio) { { dalvevio.pause(null) } }) }
    Item("Pause 1 h", onClick = remember(dalvevio) { { dalvevio.pauseUneHeure() } })
    Item("Pause jusqu'à demain", onClick = remember(dalvevio) { { dalvevio.pauseJusquaDemain() } })
    Separator()
    // Quitter : cacher la fenêtre d'abord, puis quitter.
    Item("Ouvrir Dalvevio", onClick = remember { { ouvrir(null) } })
    Item("Quitter", onClick = remember(quitter) {
        {
            visible.value = false
            quitter()
        }
    })
}

/** Contenu de la fenêtre : l'onglet choisi devient l'onglet courant. */
@Composable
internal fun contenuFenetre(dalvevio: Dalvevio, onglet: MutableState<Onglet>) {
    // Remembered so the same lambda is reused across recompositions.
    val choisir = remember { { o: Onglet -> onglet.value = o } }
    Fenetre(dalvevio, onglet.value, choisir)
}

/** Bouton qui ferme la boîte « À propos ». */
@Composable
internal fun boutonAPropos(
    aPropos: MutableState<Boolean>,
) {
    TextButton(onClick = remember { { aPropos.value = false } }) { Text("OK") }
}

@Composable
internal fun versionTexte(dalvevio: Dalvevio) {
    // Shows the version reported by dalvevio above a fixed description.
    Text("Version ${dalvevio.version}\nL'IA de cet ordinateur pour tes apps, et la communauté Dalvevio.")
}

/*
 * Builds two private pieces of the window: the navigation bar items that switch tabs, and the
 * content of a banner for a local port that is already taken. Both only draw. The caller passes
 * the current tab and the selection callback, or the port, the Dalvevio instance and the state
 * holding a proposed port.
 */

/**
 * Extends RowScope, so it must be called inside a navigation bar's row. Since courant is a
 * non-null entry, exactly one item is highlighted.
 */
@Composable
private fun RowScope.barreVerreItems(courant: Onglet, choisir: (Onglet) -> Unit) {
    // Un item par onglet ; l'indicateur de sélection reprend la couleur primaire atténuée.
    Onglet.entries.forEach { onglet ->
        NavigationBarItem(
            selected = onglet == courant,
            onClick = { choisir(onglet) },
            icon = { Icon(onglet.icone, contentDescription = null) },
            label = { Text(onglet.titre, maxLines = 1) },
            colors = NavigationBarItemDefaults.colors(
                indicatorColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.22f),
            ),
            modifier = Modifier.pointerHoverIcon(PointerIcon.Hand),
        )
    }
}

@Composable
private fun bandeauPortOccupeContenu(port: Int, dalvevio: Dalvevio, propose: State<Int?>) {
    Text("Une autre app (ou un autre Dalvevio) utilise déjà le port $port : les apps de cet ordinateur ne peuvent pas joindre Dalvevio.")
    // Reading propose.value subscribes this composable, so the banner redraws when a proposal
    // arrives. The elvis branch runs only when the value is null, because the let block returns
    // Unit.
    propose.value?.let { p ->
        Button(onClick = { dalvevio.changerPort(p) }) { Text("Utiliser le port $p") }
    } ?: Text("Choisis un autre port dans Apps › Porte locale.")
}
