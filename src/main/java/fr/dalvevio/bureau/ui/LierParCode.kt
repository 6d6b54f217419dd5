package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio

/** Lie le compte à l'aide d'un code. */
internal suspend fun lierParCode(dalvevio: Dalvevio, c: String): Result<String> =
    dalvevio.compte.lierParCode(c)
