/*
 * Connects the desktop's application events (reopening, About, preferences, quit) to callbacks
 * supplied by the caller, and sets the taskbar icon when the app does not run from a jpackage
 * launch. Each event is wired only if Desktop reports it as supported.
 */
package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.systeme.estWindows
import java.awt.Desktop
import java.awt.Taskbar
import java.awt.desktop.AppReopenedListener
import javax.imageio.ImageIO

// Liens entre les événements d'application du bureau (Dock macOS) et l'application.
// Rien n'est branché sous Windows ni quand Desktop n'est pas pris en charge.
object MenuApp {
    // Branche la réouverture, « À propos », les préférences et la demande de fermeture.
    fun brancher(
        ouvrir: () -> Unit,
        reglages: () -> Unit,
        aPropos: () -> Unit,
        quitter: () -> Unit
    ) {
        // Returning here leaves every callback unregistered, so none of them is ever triggered
        // from the desktop.
        if (estWindows() || !Desktop.isDesktopSupported()) return
        val d = Desktop.getDesktop()
        // Hors paquet jpackage, on fixe l'icône de la barre des tâches ; les erreurs sont ignorées.
        runCatching {
            if (System.getProperty("jpackage.app-path").isNullOrBlank() &&
                Taskbar.isTaskbarSupported() &&
                Taskbar.getTaskbar().isSupported(Taskbar.Feature.ICON_IMAGE)
            ) {
                // A missing resource passes null to ImageIO.read, which throws; runCatching
                // absorbs it and the default icon stays.
                Taskbar.getTaskbar().iconImage = ImageIO.read(MenuApp::class.java.getResource("/dalvevio-icone.png"))
            }
        }
        if (d.isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
            // Each call adds another listener, so calling brancher twice would run ouvrir twice
            // per reopen.
            d.addAppEventListener(AppReopenedListener { ouvrir() })
        }
        if (d.isSupported(Desktop.Action.APP_ABOUT)) d.setAboutHandler { aPropos() }
        if (d.isSupported(Desktop.Action.APP_PREFERENCES)) d.setPreferencesHandler { reglages() }
        if (d.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
            // La fermeture système est annulée : l'application gère elle-même sa sortie.
            d.setQuitHandler { _, reponse ->
                reponse.cancelQuit()
                // Since the system quit is cancelled first, the app exits only if quitter itself
                // ends it.
                quitter()
            }
        }
    }
}
