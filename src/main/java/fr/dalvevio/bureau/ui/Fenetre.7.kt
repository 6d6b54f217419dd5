/*
 * Wires the tray menu and window content to shared Compose state, where the current tab and window
 * visibility live in MutableState holders passed in by the caller. Tray items forward pause
 * requests to Dalvevio and open or hide the window. The window content writes the user's chosen tab
 * back into the same tab state.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.window.MenuScope
import fr.dalvevio.bureau.Dalvevio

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
private fun contenuFenetre(dalvevio: Dalvevio, onglet: MutableState<Onglet>) {
    // Remembered so the same lambda is reused across recompositions.
    val choisir = remember { { o: Onglet -> onglet.value = o } }
    Fenetre(dalvevio, onglet.value, choisir)
}

/** Bouton qui ferme la boîte « À propos ». */
@Composable
private fun boutonAPropos(
    aPropos: MutableState<Boolean>,
) {
    TextButton(onClick = remember { { aPropos.value = false } }) { Text("OK") }
}

@Composable
private fun versionTexte(dalvevio: Dalvevio) {
    // Shows the version reported by dalvevio above a fixed description.
    Text("Version ${dalvevio.version}\nL'IA de cet ordinateur pour tes apps, et la communauté Dalvevio.")
}
