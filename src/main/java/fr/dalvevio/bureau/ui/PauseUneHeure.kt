package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio

/** Référence liée à [Dalvevio.pauseUneHeure]. */
internal fun pauseUneHeureAction(dalvevio: Dalvevio): () -> Unit = dalvevio::pauseUneHeure
