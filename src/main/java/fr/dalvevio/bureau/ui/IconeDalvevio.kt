/*
 * Paints the application's drop icon as a Compose Painter, with every coordinate a fraction of the
 * draw size so the same shape scales to any size. onDraw builds the outline with goutte, then
 * either fills it with a gradient and a highlight or fills it black and erases a curved stroke
 * from it.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter

// Icône Dalvevio (goutte) dessinée nativement.
//
// Version « complète » (`modele = false`) : goutte remplie d'un dégradé vertical, avec un petit
// reflet blanc translucide.
//
// Version « modèle » (`modele = true`) : silhouette noire de la goutte, dont on efface ensuite
// (BlendMode.Clear) un trait courbe de reflet.
class IconeDalvevio(private val modele: Boolean) : Painter() {
    /**
     * Size reported when the caller gives none; the drawn shape itself always follows the actual
     * draw size.
     */
    override val intrinsicSize: Size = Size(64f, 64f)

    /**
     * Four cubic curves run from the tip at (0.5w, 0.06h) down the right side, through the widest
     * point at x = 0.86w, to the bottom at 0.96h, then mirror up the left side, so the drop is
     * symmetric about x = 0.5w; at 64×64 the tip sits at (32, 3.84).
     */
    private fun goutte(w: Float, h: Float): Path = Path().apply {
        moveTo(w * 0.5f, h * 0.06f)
        cubicTo(w * 0.62f, h * 0.26f, w * 0.86f, h * 0.44f, w * 0.86f, h * 0.62f)
        cubicTo(w * 0.86f, h * 0.83f, w * 0.69f, h * 0.96f, w * 0.5f, h * 0.96f)
        cubicTo(w * 0.31f, h * 0.96f, w * 0.14f, h * 0.83f, w * 0.14f, h * 0.62f)
        cubicTo(w * 0.14f, h * 0.44f, w * 0.38f, h * 0.26f, w * 0.5f, h * 0.06f)
        close()
    }

    override fun DrawScope.onDraw() {
        val w = size.width
        val h = size.height
        val g = goutte(w, h)
        if (modele) {
            drawPath(g, color = Color.Black)
            val reflet = Path().apply {
                moveTo(w * 0.33f, h * 0.62f)
                cubicTo(w * 0.33f, h * 0.74f, w * 0.40f, h * 0.81f, w * 0.48f, h * 0.83f)
            }
            // Clear zeroes whatever lies under the stroke, so the Transparent colour has no effect
            // of its own; the stroke is 0.07w wide, 4.48 px at 64.
            drawPath(
                reflet,
                color = Color.Transparent,
                style = Stroke(width = w * 0.07f),
                blendMode = BlendMode.Clear
            )
        } else {
            // The gradient runs from y = 0 to h, light at the tip and dark at the bottom.
            drawPath(
                g,
                brush = Brush.verticalGradient(
                    colors = listOf(Color(0xFF8FE3F2), Color(0xFF0E7C93)),
                    startY = 0f,
                    endY = h
                )
            )
            // At 0.55 alpha the gradient stays visible through the small highlight circle.
            val reflet = Color.White.copy(alpha = 0.55f)
            drawCircle(
                color = reflet,
                radius = w * 0.07f,
                center = Offset(w * 0.38f, h * 0.68f)
            )
        }
    }
}
