/*
 * Builds a set of 24dp vector icons from SVG path strings, each through one shared helper that
 * gives every icon the same size, viewport and black fill. Every val is built once, when the
 * object is first used, and the same ImageVector is then returned on every access. Because the
 * viewport matches the default size, a path coordinate of 12 lands at 12dp.
 */
package fr.dalvevio.bureau.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

// Icônes vectorielles 24dp (viewport 24×24) construites à partir de tracés SVG, remplies en noir.
object Icones {
    /**
     * Each trace becomes a separate path, drawn in argument order, so a later trace paints over an
     * earlier one where they overlap. addPath keeps its default non-zero fill rule, so an inner
     * subpath leaves a hole only when it winds opposite to the contour around it. The black fill
     * shows only where no colour filter is applied when the icon is drawn.
     */
    private fun icone(nom: String, vararg traces: String): ImageVector = ImageVector.Builder(
        name = nom,
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).apply {
        for (trace in traces) {
            addPath(
                pathData = addPathNodes(trace),
                fill = SolidColor(Color.Black)
            )
        }
    }.build()

    /**
     * One trace whose outline stays inside x 3 to 21.
     */
    val accueil = icone(
        "Accueil",
        "M10,19v-5h4v5c0,0.55 0.45,1 1,1h3c0.55,0 1,-0.45 1,-1v-7h1.7c0.46,0 0.68,-0.57 0.33,-0.87L12.67,3.6c-0.38,-0.34 -0.96,-0.34 -1.34,0l-8.36,7.53c-0.34,0.3 -0.13,0.87 0.33,0.87H5v7c0,0.55 0.45,1 1,1h3c0.55,0 1,-0.45 1,-1z"
    )

    // Puce mémoire : carré central et boîtier à broches.
    val memoire = icone(
        "Memoire",
        "M15,9H9v6h6V9zM13,13h-2v-2h2v2z",
        "M21,10c0,-0.55 -0.45,-1 -1,-1h-1V7c0,-1.1 -0.9,-2 -2,-2h-2V4c0,-0.55 -0.45,-1 -1,-1s-1,0.45 -1,1v1h-2V4c0,-0.55 -0.45,-1 -1,-1S9,3.45 9,4v1H7C5.9,5 5,5.9 5,7v2H4c-0.55,0 -1,0.45 -1,1s0.45,1 1,1h1v2H4c-0.55,0 -1,0.45 -1,1s0.45,1 1,1h1v2c0,1.1 0.9,2 2,2h2v1c0,0.55 0.45,1 1,1s1,-0.45 1,-1v-1h2v1c0,0.55 0.45,1 1,1s1,-0.45 1,-1v-1h2c1.1,0 2,-0.9 2,-2v-2h1c0.55,0 1,-0.45 1,-1s-0.45,-1 -1,-1h-1v-2h1c0.55,0 1,-0.45 1,-1zM16,17H8c-0.55,0 -1,-0.45 -1,-1V8c0,-0.55 0.45,-1 1,-1h8c0.55,0 1,0.45 1,1v8c0,0.55 -0.45,1 -1,1z"
    )

    /**
     * Nine 4×4 squares with 2-unit gaps, at x and y of 4, 10 and 16, so the grid covers 4 to 20 on
     * both axes.
     */
    val apps = icone(
        "Apps",
        "M4,8h4V4H4v4zM10,20h4v-4h-4v4zM4,20h4v-4H4v4zM4,14h4v-4H4v4zM10,14h4v-4h-4v4zM16,4v4h4V4h-4zM10,8h4V4h-4v4zM16,14h4v-4h-4v4zM16,20h4v-4h-4v4z"
    )

    /**
     * Reaches x = 0 on the left and, after h13 from x = 6 and a curve of +5, x = 24 on the right,
     * so this shape has no horizontal margin, unlike the others.
     */
    val nuage = icone(
        "Nuage",
        "M19.35,10.04C18.67,6.59 15.64,4 12,4 9.11,4 6.6,5.64 5.35,8.04 2.34,8.36 0,10.91 0,14c0,3.31 2.69,6 6,6h13c2.76,0 5,-2.24 5,-5 0,-2.64 -2.05,-4.78 -4.65,-4.96z"
    )

    /**
     * The outer subpath spans 2 to 22 with a tail from v18 and l4,-4, and the second subpath
     * traces the inner border 2 units in.
     */
    val bulle = icone(
        "Bulle",
        "M20,2H4c-1.1,0 -2,0.9 -2,2v18l4,-4h14c1.1,0 2,-0.9 2,-2V4c0,-1.1 -0.9,-2 -2,-2zM20,16H6l-2,2V4h16v12z"
    )

    /**
     * A single closed contour with rounded corners made from 0.39-unit curve segments.
     */
    val fleche = icone(
        "Fleche",
        "M9.29,15.88L13.17,12 9.29,8.12c-0.39,-0.39 -0.39,-1.02 0,-1.41 0.39,-0.39 1.02,-0.39 1.41,0l4.59,4.59c0.39,0.39 0.39,1.02 0,1.41L10.7,17.3c-0.39,0.39 -1.02,0.39 -1.41,0 -0.38,-0.39 -0.39,-1.03 0,-1.42z"
    )

    // Aiguille sur cadran de vitesse (cadran + aiguille superposée).
    val vitesse = icone(
        "Vitesse",
        "M20.38,8.57l-1.23,1.85a8,8 0,0 1,-0.22 7.58H5.07A8,8 0,0 1,15.58 6.85l1.85,-1.23A10,10 0,0 0,3.35 19a2,2 0,0 0,1.72 1h13.85a2,2 0,0 0,1.74 -1,10 10,0 0,0 -0.27,-10.44z",
        "M10.59,15.41a2,2 0,0 0,2.83 0l5.66,-8.49 -8.49,5.66a2,2 0,0 0,0 2.83z"
    )

    // Trois lignes de longueur variée.
    val notes = icone(
        "Notes",
        "M20,11H4c-0.55,0 -1,0.45 -1,1s0.45,1 1,1h16c0.55,0 1,-0.45 1,-1s-0.45,-1 -1,-1zM4,18h10c0.55,0 1,-0.45 1,-1s-0.45,-1 -1,-1H4c-0.55,0 -1,0.45 -1,1s0.45,1 1,1zM20,6H4c-0.55,0 -1,0.45 -1,1v0.01c0,0.55 0.45,1 1,1h16c0.55,0 1,-0.45 1,-1V7c0,-0.55 -0.45,-1 -1,-1z"
    )

    // Clé.
    val cle = icone(
        "Cle",
        "M12.65,10C11.83,7.67 9.61,6 7,6c-3.31,0 -6,2.69 -6,6s2.69,6 6,6c2.61,0 4.83,-1.67 5.65,-4H17v2c0,1.1 0.9,2 2,2s2,-0.9 2,-2v-2c1.1,0 2,-0.9 2,-2s-0.9,-2 -2,-2h-8.35zM7,14c-1.1,0 -2,-0.9 -2,-2s0.9,-2 2,-2 2,0.9 2,2 -0.9,2 -2,2z"
    )

    /**
     * A circle of radius 4 centred at (12, 8), then a second subpath for the body from y = 14 down
     * to 20.
     */
    val personne = icone(
        "Personne",
        "M12,12c2.21,0 4,-1.79 4,-4s-1.79,-4 -4,-4 -4,1.79 -4,4 1.79,4 4,4zM12,14c-2.67,0 -8,1.34 -8,4v1c0,0.55 0.45,1 1,1h14c0.55,0 1,-0.45 1,-1v-1c0,-2.66 -5.33,-4 -8,-4z"
    )

    /**
     * The second subpath is a circle of radius 4.5 centred at (9.5, 9.5), inside the outer lens
     * contour of the first.
     */
    val recherche = icone(
        "Recherche",
        "M15.5,14h-0.79l-0.28,-0.27c1.2,-1.4 1.82,-3.31 1.48,-5.34 -0.47,-2.78 -2.79,-5 -5.59,-5.34 -4.23,-0.52 -7.79,3.04 -7.27,7.27 0.34,2.8 2.56,5.12 5.34,5.59 2.03,0.34 3.94,-0.28 5.34,-1.48l0.27,0.28v0.79l4.25,4.25c0.41,0.41 1.08,0.41 1.49,0 0.41,-0.41 0.41,-1.08 0,-1.49L15.5,14zM9.5,14C7.01,14 5,11.99 5,9.5S7.01,5 9.5,5 14,7.01 14,9.5 11.99,14 9.5,14z"
    )

    // Cadre d'image contenant un paysage.
    val image = icone(
        "Image",
        "M21,19V5c0,-1.1 -0.9,-2 -2,-2H5c-1.1,0 -2,0.9 -2,2v14c0,1.1 0.9,2 2,2h14c1.1,0 2,-0.9 2,-2zM8.9,13.98l2.1,2.53 3.1,-3.99c0.2,-0.26 0.6,-0.26 0.8,0.01l3.51,4.68c0.25,0.33 0.01,0.8 -0.4,0.8H6.02c-0.42,0 -0.65,-0.48 -0.39,-0.81L8.12,14c0.19,-0.26 0.57,-0.27 0.78,-0.02z"
    )

    // Barres verticales de hauteurs variées figurant un signal sonore.
    val audio = icone(
        "Audio",
        "M7,18c0.55,0 1,-0.45 1,-1L8,7c0,-0.55 -0.45,-1 -1,-1s-1,0.45 -1,1v10c0,0.55 0.45,1 1,1zM11,22c0.55,0 1,-0.45 1,-1L12,3c0,-0.55 -0.45,-1 -1,-1s-1,0.45 -1,1v18c0,0.55 0.45,1 1,1zM3,14c0.55,0 1,-0.45 1,-1v-2c0,-0.55 -0.45,-1 -1,-1s-1,0.45 -1,1v2c0,0.55 0.45,1 1,1zM15,18c0.55,0 1,-0.45 1,-1L16,7c0,-0.55 -0.45,-1 -1,-1s-1,0.45 -1,1v10c0,0.55 0.45,1 1,1zM18,11v2c0,0.55 0.45,1 1,1s1,-0.45 1,-1v-2c0,-0.55 -0.45,-1 -1,-1s-1,0.45 -1,1z"
    )
}
