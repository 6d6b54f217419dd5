/*
 * Records launched engine processes as "pid hash" lines, where the hash is the SHA-256 of the full
 * command line. A later cleanup therefore kills a pid only if it still runs the same command.
 * noter snapshots a root process and its filtered descendants through ecrire. arreter reads the
 * file back, matches live processes, kills them and deletes the file.
 */
package fr.dalvevio.bureau.moteur

import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Note des processus de moteur lancés : chaque ligne associe un pid à
 * l'empreinte de sa ligne de commande, pour n'arrêter plus tard que des
 * processus qui sont encore les nôtres.
 */
object FichierPid {
    /** Empreinte de la ligne de commande à l'origine du processus. */
    fun empreinte(ligne: String): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(ligne.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** Écrit les couples « pid empreinte » dont la commande est connue, écrasant le fichier. */
    fun ecrire(
        fichier: File,
        processus: List<Pair<Long, String>>,
    ) {
        fichier.parentFile?.mkdirs()
        // Entries with an empty command line are dropped because they could never be matched
        // again, e.g. [(42, "srv -p 1"), (43, "")] writes only "42 <hex hash>".
        fichier.writeText(processus.filter { it.second.isNotEmpty() }.joinToString("") { "${it.first} ${empreinte(it.second)}\n" })
    }

    /** Enregistre un moteur et ceux de ses descendants que [garder] retient. */
    fun noter(
        fichier: File,
        racine: ProcessHandle,
        garder: (ProcessHandle) -> Boolean = { true },
    ) {
        // The root is always kept regardless of garder, and descendants are captured once, so
        // children spawned later are not recorded.
        val tous = listOf(racine) + racine.descendants().filter(garder).toList()
        // A missing command line becomes an empty string, which ecrire then filters out.
        ecrire(fichier, tous.map { it.pid() to it.info().commandLine().orElse("") })
    }

    /**
     * Arrête chaque processus encore propriétaire de son empreinte, puis
     * attend leur extinction avant de supprimer la note.
     */
    fun arreter(fichier: File) {
        // Without a file nothing was recorded, so there is nothing to stop.
        if (!fichier.isFile) return
        val cibles =
            fichier.readLines().mapNotNull { entree ->
                val parties = entree.trim().split(' ')
                // Malformed lines are skipped rather than failing the whole cleanup.
                if (parties.size != 2) return@mapNotNull null
                val pid = parties[0].toLongOrNull() ?: return@mapNotNull null
                // A vanished pid yields null. A reused pid running a different command fails the
                // hash comparison, so it is not targeted.
                ProcessHandle.of(pid).orElse(null)?.takeIf { h ->
                    val ligne = h.info().commandLine().orElse("")
                    ligne.isNotEmpty() && empreinte(ligne) == parties[1]
                }
            }
        // All targets are killed before any is awaited, so the waits overlap instead of adding up.
        cibles.forEach { it.destroyForcibly() }
        // Each wait is capped at 5 seconds, and timeouts or errors are swallowed, so the note is
        // always deleted afterwards.
        cibles.forEach { runCatching { it.onExit().get(5, TimeUnit.SECONDS) } }
        fichier.delete()
    }
}
