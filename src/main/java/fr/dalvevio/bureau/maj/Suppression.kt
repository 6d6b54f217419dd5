/*
 * Inspects the root without following links and deletes a lone file or link directly. A directory
 * is walked and its entries are deleted deepest first.
 */
package fr.dalvevio.bureau.maj

import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.util.Comparator

/**
 * Supprime une arborescence SANS JAMAIS suivre les liens symboliques.
 *
 * Le parcours ([Files.walk] sans FOLLOW_LINKS) ne suit pas les liens, et un lien rencontré est
 * supprimé lui-même, jamais sa cible. Les erreurs de suppression sont ignorées.
 */
fun supprimerSansSuivreLesLiens(cible: File) {
    val racine = cible.toPath()
    if (!Files.exists(racine, LinkOption.NOFOLLOW_LINKS)) return
    if (!Files.isDirectory(racine, LinkOption.NOFOLLOW_LINKS)) {
        runCatching { Files.deleteIfExists(racine) } // fichier ou lien lui-même
        return
    }
    runCatching {
        // Reverse order sorts every path after its descendants, so contents go before their
        // directory; a failed delete leaves that parent non-empty, and it silently stays.
        Files.walk(racine).use { chemins ->
            chemins.sorted(Comparator.reverseOrder()).forEach {
                runCatching { Files.deleteIfExists(it) }
            }
        }
    }
}
