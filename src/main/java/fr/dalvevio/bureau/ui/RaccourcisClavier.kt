/*
 * Builds a key handler that looks each event up through raccourci and updates the shared tab or
 * visibility state.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.KeyEvent

/**
 * Gère les raccourcis au clavier : un raccourci lié à un onglet le sélectionne, les autres
 * masquent la fenêtre. Renvoie true quand l'événement correspond à un raccourci.
 */
fun raccourcisClavier(
    onglet: MutableState<Onglet>,
    visible: MutableState<Boolean>,
): (KeyEvent) -> Boolean {
    return { e ->
        val r = raccourci(e)
        if (r != null) {
            // A shortcut without a tab hides the window.
            if (r.onglet != null) onglet.value = r.onglet else visible.value = false
        }
        // True marks the event consumed; unmatched keys return false.
        r != null
    }
}
