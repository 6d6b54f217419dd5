package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio

/** Déconnecte le compte. */
internal suspend fun deconnecter(dalvevio: Dalvevio) = dalvevio.compte.deconnecter()
