/*
 * Raises and focuses the window, but only while the shared visible state is true.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

import java.awt.Desktop

/** Ramène la fenêtre au premier plan quand elle est visible. */
suspend fun mettreAuPremierPlan(frame: FrameWindowScope, visible: MutableState<Boolean>) {
    if (visible.value) {
        // Any exception from the desktop foreground request is swallowed, so toFront and
        // requestFocus still run.
        runCatching {
            if (Desktop.isDesktopSupported()) Desktop.getDesktop().requestForeground(true)
        }
        frame.window.toFront()
        frame.window.requestFocus()
    }
}
