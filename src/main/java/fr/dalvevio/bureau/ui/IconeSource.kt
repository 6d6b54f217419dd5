package fr.dalvevio.bureau.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap

import fr.dalvevio.bureau.Dalvevio

import org.jetbrains.skia.Image

/** Décode l'icône d'un paquet ; null si elle est absente ou illisible. */
suspend fun iconeSource(dalvevio: Dalvevio, paquet: String): ImageBitmap? =
    dalvevio.icones.image(paquet)?.let { bytes ->
        runCatching { Image.makeFromEncoded(bytes).toComposeImageBitmap() }.getOrNull()
    }
