/*
 * Unpacks the macOS update zip with commons-compress, which, unlike java.util.zip, reads the Unix
 * modes and symbolic links the bundle needs. Directories and files come first, links last, so no
 * write can pass through a link taken from the archive.
 */
package fr.dalvevio.bureau.maj

import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.PosixFilePermission
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipFile

/**
 * Extrait un `.zip` de mise à jour dans un dossier neuf et vide, en gardant les modes Unix (bits
 * d'exécution) et les liens symboliques. Refuse (exception) toute entrée qui sortirait du dossier, et
 * tout lien dont la cible sort du bundle ([InstallateurMac.cibleInterne]).
 */
class ExtracteurZip {
    fun extraire(zip: File, dest: File) {
        val racine = dest.toPath().toRealPath()
        ZipFile.builder().setFile(zip).get().use { z ->
            val entrees = z.entries.toList()
            // Tant qu'aucun lien n'existe sous racine, un chemin lexicalement dedans l'est aussi sur le disque.
            for (e in entrees) {
                val chemin = chemin(racine, e)
                when {
                    e.isUnixSymlink -> Files.createDirectories(chemin.parent)
                    e.isDirectory -> Files.createDirectories(chemin)
                    else -> {
                        Files.createDirectories(chemin.parent)
                        z.getInputStream(e).use { Files.copy(it, chemin) }
                        garderMode(chemin, e)
                    }
                }
            }
            for (e in entrees.filter { it.isUnixSymlink }) {
                val chemin = chemin(racine, e)
                val cible = z.getUnixSymlink(e)
                check(InstallateurMac.cibleInterne(racine.relativize(chemin).toString(), cible)) {
                    "lien qui sort de l'app : ${e.name} → $cible"
                }
                // Un lien posé sous un autre lien serait créé là où celui-ci mène.
                check(chemin.parent.toRealPath() == chemin.parent) { "lien sous un lien : ${e.name}" }
                Files.createSymbolicLink(chemin, Path.of(cible))
            }
            // Les modes des dossiers en dernier : un dossier sans droit d'écriture n'empêche plus rien.
            for (e in entrees.filter { it.isDirectory && !it.isUnixSymlink }) garderMode(chemin(racine, e), e)
        }
    }

    /** Le chemin de [e] sous [racine] ; refuse ce qui en sort (« zip slip ») ou la racine elle-même. */
    private fun chemin(racine: Path, e: ZipArchiveEntry): Path {
        val chemin = racine.resolve(e.name).normalize()
        check(chemin.startsWith(racine) && chemin != racine) { "entrée hors du dossier : ${e.name}" }
        return chemin
    }

    /** Applique les 9 bits de droits de [e] ; une entrée sans mode Unix (zip non Unix) garde ceux par défaut. */
    private fun garderMode(chemin: Path, e: ZipArchiveEntry) {
        if (e.unixMode == 0) return
        val bits = PosixFilePermission.entries  // OWNER_READ … OTHERS_EXECUTE : du bit 8 au bit 0
        Files.setPosixFilePermissions(chemin, bits.filterIndexed { i, _ -> e.unixMode and (1 shl (8 - i)) != 0 }.toSet())
    }
}
