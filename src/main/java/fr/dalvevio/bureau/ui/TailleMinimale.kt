package fr.dalvevio.bureau.ui

import androidx.compose.ui.window.FrameWindowScope

import java.awt.Dimension

/** Taille minimale de la fenêtre. */
suspend fun tailleMinimale(frame: FrameWindowScope) { frame.window.minimumSize = Dimension(420, 480) }
