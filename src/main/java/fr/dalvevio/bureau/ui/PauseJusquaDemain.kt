package fr.dalvevio.bureau.ui

import fr.dalvevio.bureau.Dalvevio

/** Référence liée à [Dalvevio.pauseJusquaDemain]. */
internal fun pauseJusquaDemainAction(dalvevio: Dalvevio): () -> Unit = dalvevio::pauseJusquaDemain
