/*
 * Appends timestamped lines to a text file and keeps a single .1 backup. The size check runs
 * before each append, so the file can pass TAILLE_MAX (2 MiB) by one line, and write errors are
 * swallowed.
 */
package fr.dalvevio.bureau

import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Journal texte horodaté. Au-delà de [TAILLE_MAX] octets, le fichier courant devient « .1 » et
 * un nouveau commence.
 */
class Journal(private val fichier: File) {

    private val format = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

    @Synchronized
    fun ecrire(ligne: String) {
        runCatching {
            fichier.absoluteFile.parentFile?.mkdirs()
            if (fichier.length() > TAILLE_MAX) {
                val ancien = File(fichier.path + ".1")
                ancien.delete()
                fichier.renameTo(ancien)
            }
            fichier.appendText("${LocalDateTime.now().format(format)} $ligne\n")
        }
    }

    companion object {
        const val TAILLE_MAX = 2L * 1024 * 1024
    }
}
