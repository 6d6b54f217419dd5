/*
 * Supplies the application icon as a Painter, taken from the bundled PNG or otherwise drawn as a
 * vector.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toComposeImageBitmap
import javax.imageio.ImageIO

// Icône de l'application lue depuis les ressources ; à défaut, la goutte dessinée nativement.
fun iconeApp(): Painter = runCatching<Painter> {
    // A missing resource makes !! throw, and a read failure also throws; either way getOrElse
    // falls back to the full-colour drop.
    BitmapPainter(
        MenuApp::class.java.getResource("/dalvevio-icone.png")!!.let(ImageIO::read).toComposeImageBitmap()
    )
}.getOrElse { IconeDalvevio(false) }
