/*
 * Registers a callback on Dalvevio so each access request posts an Info tray notification naming the
 * requester, then opens the Applis tab.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.TrayState

import fr.dalvevio.bureau.Dalvevio

/**
 * Écoute les demandes d'accès à l'IA : une notification système apparaît et l'onglet Applis
 * s'ouvre. Voir Dalvevio.surDemandeAcces.
 */
suspend fun ecouterDemandesAcces(dalvevio: Dalvevio, tray: TrayState, ouvrir: (Onglet) -> Unit) {
    // Returns once the handler is set; the notification and tab switch run whenever Dalvevio invokes
    // it.
    dalvevio.surDemandeAcces = { nom ->
        tray.sendNotification(
            Notification(
                "Dalvevio",
                "« $nom » demande à utiliser l'IA de cet ordinateur.",
                Notification.Type.Info,
            )
        )
        ouvrir(Onglet.APPS)
    }
}
