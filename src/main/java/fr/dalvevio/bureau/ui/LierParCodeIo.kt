package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** `lierParCode` exécuté dans Dispatchers.IO. */
internal suspend fun lierParCodeIo(dalvevio: Dalvevio, c: String): Result<String> =
    withContext(Dispatchers.IO) { lierParCode(dalvevio, c) }
