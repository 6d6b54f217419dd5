package fr.dalvevio.bureau.ui

import androidx.compose.ui.graphics.Color

/** Les teintes du verre : remplissage, reflets haut et bas, version dense. */
class TeintesVerre(
    val remplissage: Color,
    val refletHaut: Color,
    val refletBas: Color,
    val dense: Color,
    val sombre: Boolean,
)
