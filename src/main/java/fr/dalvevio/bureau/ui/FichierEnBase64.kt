/*
 * Reads the whole file into memory and pairs its name with a data URL built from the
 * caller-supplied MIME type.
 */
package fr.dalvevio.bureau.ui

import java.io.File
import java.util.Base64

/** Lit un fichier et le convertit en data URL Base64 (nom, data-url). */
internal fun fichierEnBase64(fichier: File, type: String): Pair<String, String> {
    val contenu = Base64.getEncoder().encodeToString(fichier.readBytes())
    return fichier.name to "data:$type;base64,$contenu"
}
