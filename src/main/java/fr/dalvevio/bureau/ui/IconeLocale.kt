package fr.dalvevio.bureau.ui

import androidx.compose.ui.graphics.ImageBitmap

/** Aucune icône locale : renvoie toujours null. */
suspend fun iconeLocale(emoji: String, fond: String): ImageBitmap? = null
