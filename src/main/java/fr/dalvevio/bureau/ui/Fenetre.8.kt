/*
 * Builds the Dalvevio desktop window: a root box holds the window buttons, and a column above them
 * holds banners, an optional shared-media overlay, a tab layout chosen from the measured width,
 * and optional toggles. All mutable UI state lives in the EtatFenetre passed in, or remembered
 * when none is given. The lambdas here write back into it, and recomposition follows. An effect
 * keyed on dalvevio.extensionInstallee starts the relay or returns to the home tab. One link-share
 * listener is created once and passed to the banners, bip bar, home feed and contacts bar.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import fr.dalvevio.bureau.Dalvevio

/** Est-on sur écran large ? [compact], injecté par l'hôte, prime. */
private fun fenetreGrand(compact: Boolean, fenetre: Dp): Boolean =
    !compact && fenetre >= FENETRE_GRANDE

/**
 * Fenêtre du bureau Dalvevio.
 * Les liaisons OS passent par [plateforme].
 */
@Suppress("ktlint:standard:function-naming")
@Composable
fun Fenetre(
    dalvevio: Dalvevio,
    plateforme: PlateformeBureau,
    etat: EtatFenetre = remember { EtatFenetre() },
    modifier: Modifier = Modifier,
    emplacement: Emplacement? = null,
    compact: Boolean = false,
) {
    // Active le relais tant que l'extension est installée ; sinon on revient à l'accueil
    // pour ne jamais pointer vers un onglet masqué.
    LaunchedEffect(dalvevio.extensionInstallee) {
        // relais is null when dalvevio.intuable is null. Activation and compositor start are then
        // skipped, but collecter still receives PasRelaisApp, so it always gets a source.
        val relais = dalvevio.intuable?.relaisApp
        if (dalvevio.extensionInstallee) {
            relais?.activer()
            etat.collecter(relais ?: PasRelaisApp)
            // The order inside the effect is activate, then collect, then start the compositor
            // with dalvevio.scope.
            relais?.compositeur?.demarrer(plateforme, dalvevio.scope)
        } else {
            etat.onglet = Onglet.ACCUEIL
            etat.proposerInstallerExtension()
        }
    }

    // The same listener instance goes to ClefBannieres, BarreBip, FilAccueil and whichever
    // BarreProches placement is shown below.
    val ecoute = rememberLinkShareListener(dalvevio, plateforme, etat)

    Box(modifier.background(MaterialTheme.colorScheme.background)) {
        // Drawn first in the Box, so the Column that follows paints over it where they overlap.
        // The toggle flips etat.fenetreMax before asking the platform to change the real window.
        BureauBoutons(
            dalvevio,
            emplacement,
            fenetreMax = etat.fenetreMax,
            onToggleMax = {
                etat.fenetreMax = !etat.fenetreMax
                plateforme.basculerFenetreMax()
            },
        )
        Column(Modifier.fillMaxSize()) {
            Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                ClefBannieres(dalvevio, etat.compact, emplacement, plateforme, etat, ecoute)
                BarreBip(etat, ecoute, plateforme.donnees.teintePresence)
            }
            // The null check and the !! read the same state. onFermer clears it, so the overlay
            // disappears on the next recomposition.
            if (etat.mediaPartage != null) {
                OverlayMedia(etat.mediaPartage!!, plateforme, onFermer = { etat.mediaPartage = null })
            }

            BoxWithConstraints(Modifier.fillMaxSize()) {
                // The host's compact flag wins: with compact = true, grand is false at any width.
                // Otherwise grand holds once maxWidth reaches FENETRE_GRANDE.
                val grand = fenetreGrand(compact, maxWidth)
                // The swipe zone appears only when the window is wide but the user has collapsed
                // it. Swiping clears etat.compact and brings back the vertical tab bar.
                if (grand && etat.compact) SwipeUpZone(onSwipeUp = { etat.compact = false }, Modifier.fillMaxWidth())
                val favoris = etat.favoris.isNotEmpty()
                Row(Modifier.fillMaxSize()) {
                    // The tab bar is vertical only in the wide, expanded case. The spacer on the
                    // next line uses the same condition to choose a vertical or horizontal gap.
                    BarreOnglets(dalvevio, etat.onglet, { etat.onglet = it }, vertical = grand && !etat.compact)
                    if (!grand || etat.compact) Spacer(Modifier.height(8.dp)) else Spacer(Modifier.width(16.dp))
                    Column(Modifier.weight(1f)) {
                        FilAccueil(etat, ecoute, plateforme)
                        Row(Modifier.weight(1f)) {
                            // Content is keyed on etat.onglet, and o is the tab each animated copy
                            // renders, so outgoing and incoming tabs each keep their own header
                            // and screen during the transition.
                            AnimatedContent(etat.onglet) { o ->
                                Box(
                                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                                    contentAlignment = Alignment.TopCenter,
                                ) {
                                    // Content width is capped at 820dp, the same cap as the
                                    // wide-layout BarreProches. Bottom padding is 32dp when grand
                                    // and 112dp otherwise.
                                    Column(
                                        Modifier
                                            .widthIn(max = 820.dp)
                                            .fillMaxWidth()
                                            .padding(horizontal = 16.dp)
                                            .padding(top = 20.dp, bottom = if (grand) 32.dp else 112.dp),
                                        verticalArrangement = Arrangement.spacedBy(16.dp),
                                    ) {
                                        Row(
                                            Modifier.padding(start = 4.dp, bottom = 4.dp),
                                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                                            verticalAlignment = Alignment.CenterVertically,
                                        ) {
                                            if (o == Onglet.ACCUEIL) {
                                                // The icon is computed once and kept across
                                                // recompositions while the home branch stays in the
                                                // composition.
                                                val icone = remember { iconeApp() }
                                                Image(
                                                    icone,
                                                    null,
                                                    Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)),
                                                )
                                            }
                                            // Home shows the fixed name "Dalvevio"; every other tab
                                            // shows its titre.
                                            Text(
                                                if (o == Onglet.ACCUEIL) "Dalvevio" else o.titre,
                                                fontWeight = FontWeight.Bold,
                                                style = MaterialTheme.typography.displaySmall,
                                            )
                                        }
                                        // The occupied-port banner appears above every tab's
                                        // screen whenever portOccupe is non-null.
                                        etat.portOccupe?.let { BandeauPortOccupe(dalvevio, it) }
                                        // Each Onglet value needs a branch here. Only EcranAccueil
                                        // receives a callback that can switch tabs.
                                        when (o) {
                                            Onglet.ACCUEIL -> EcranAccueil(dalvevio, { etat.onglet = it })
                                            Onglet.MODELES -> EcranModele(dalvevio)
                                            Onglet.APPS -> EcranApps(dalvevio)
                                            Onglet.SERVEURS -> EcranPartage(dalvevio)
                                            Onglet.ESSAI -> EcranEssai(dalvevio)
                                        }
                                    }
                                }
                            }
                            // The widget menu sits beside the tab content in the same Row, and
                            // only when both accessoires and menuOuvert are true. A missing
                            // motorContinuite falls back to ENVELOPPE.
                            if (dalvevio.accessoires && etat.menuOuvert) {
                                WidgetMenu(
                                    favoris = etat.favoris,
                                    etat = dalvevio.motorContinuite?.etat ?: EtatMotorContinuite.ENVELOPPE,
                                    onFavori = { app, fav -> etat.eplucherApp(app, fav) },
                                    onPop = { dalvevio.motorContinuite?.eplucherApp(it) },
                                    onFermer = { etat.menuOuvert = false },
                                )
                            }
                        }
                        // In the narrow or collapsed case, the contacts bar sits in the column
                        // under the content. It is shifted only when the menu is open and the
                        // window is not compact.
                        if (!grand || etat.compact) {
                            BarreProches(
                                etat, ecoute,
                                decale = etat.menuOuvert && !etat.compact,
                                modifier = Modifier.align(Alignment.CenterHorizontally),
                            )
                        }
                    }
                }
                // In the wide case these children of BoxWithConstraints are drawn over the Row.
                // Collapsed shows the pill at the top end, and tapping it restores the full
                // layout. Expanded overlays the contacts bar at the bottom centre, shifted
                // whenever the menu is open.
                if (grand) {
                    if (etat.compact) {
                        PastilleCompacte(
                            etat = dalvevio.motorContinuite?.etat ?: EtatMotorContinuite.ENVELOPPE,
                            etatVocal = etat.etatVocal,
                            proches = etat.proches,
                            media = etat.mediaPartage,
                            onRetablir = { etat.compact = false },
                            modifier = Modifier.align(Alignment.TopEnd).widthIn(max = 460.dp),
                        )
                    } else {
                        BarreProches(
                            etat, ecoute,
                            decale = etat.menuOuvert,
                            modifier = Modifier.align(Alignment.BottomCenter).widthIn(max = 820.dp),
                        )
                    }
                }
            }
            // The toggle bar closes the outer column and, like the widget menu, is shown only when
            // dalvevio.accessoires is true.
            if (dalvevio.accessoires) BarreToggles(etat)
        }
    }
}
