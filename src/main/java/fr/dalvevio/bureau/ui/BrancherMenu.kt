package fr.dalvevio.bureau.ui

import androidx.compose.runtime.MutableState

/**
 * Branche les quatre entrées du menu de l'application : ouvrir, ouvrir l'accueil,
 * ouvrir « À propos » et quitter.
 */
suspend fun brancherMenu(
    ouvrir: (Onglet?) -> Unit,
    aPropos: MutableState<Boolean>,
    quitter: () -> Unit,
    visible: MutableState<Boolean>,
) = MenuApp.brancher(
    { ouvrir(null) },
    { ouvrir(Onglet.ACCUEIL) },
    { ouvrir(null); aPropos.value = true },
    { visible.value = false; quitter() },
)
