/*
 * Starts the engine as a child process whose environment is cut down to a few inherited variables
 * plus the caller's, and copies its merged output into a log file with secret values masked.
 * `lancer` first rotates any previous log to `.1` and empties the log. It collects the secrets
 * from the command and environment before starting the process. A daemon thread then does the
 * copying, so the caller gets the `Process` back at once. `reduire` and `secretsDe` are pure
 * helpers.
 */
package fr.dalvevio.bureau.moteur

import java.io.File
import kotlin.concurrent.thread

/**
 * Lance le moteur dans un processus, avec un environnement réduit à ce qui le fait vivre,
 * et recopie sa sortie, masquée, dans le journal.
 */
class LanceurProcessus(
    private val windows: Boolean = System.getProperty("os.name").startsWith("Windows"),
) : Lanceur {

    override fun lancer(
        commande: List<String>,
        repertoire: File,
        env: Map<String, String>,
        journal: File,
    ): Process {
        val pb = ProcessBuilder(commande).directory(repertoire).redirectErrorStream(true)

        pb.environment().apply {
            // `garde` is computed before `clear()` because `reduire` reads this same map; clearing
            // first would leave nothing to keep.
            val garde = reduire(this, windows)
            clear()
            putAll(garde)
            // `env` is added last, so a caller value overrides a kept variable of the same name,
            // such as `PATH`.
            putAll(env)
        }

        journal.parentFile?.mkdirs()
        if (journal.isFile) {
            // Le journal de l'instance précédente est gardé en `.1`.
            File("${journal.path}.1").apply { delete() }.also { journal.renameTo(it) }
        }
        // Creates or truncates the log, so each run starts with an empty file even if the rename
        // failed.
        journal.writeText("")

        val secrets = secretsDe(commande, env)
        val processus = pb.start()
        // Closing stdin tells the engine that no input will come.
        processus.outputStream.close()

        // The daemon thread does not keep the JVM alive, and `runCatching` ends the copying
        // quietly if reading fails.
        thread(isDaemon = true, name = "journal-moteur") {
            runCatching {
                processus.inputStream.bufferedReader().useLines { lignes ->
                    lignes.forEach { ligne ->
                        // On écrit masqué ou pas du tout.
                        JournalMoteur.masquer(ligne, secrets)?.let { journal.appendText("$it\n") }
                    }
                }
            }
        }

        return processus
    }

    companion object {
        private val MAC = setOf("PATH", "HOME", "TMPDIR")
        private val WINDOWS = setOf("SYSTEMROOT", "TEMP", "PATH")

        /**
         * Ne garde de [source] que l'environnement qui fait vivre le moteur. Sous Windows,
         * les noms sont comparés en majuscules.
         * Pure, donc testable sans lancer un processus.
         */
        fun reduire(source: Map<String, String>, windows: Boolean): Map<String, String> {
            val gardees = if (windows) WINDOWS else MAC
            return if (windows) {
                // On Windows `Path` is uppercased to `PATH` and kept; elsewhere only an exact name
                // matches.
                source.filterKeys { it.uppercase() in gardees }
            } else {
                source.filterKeys { it in gardees }
            }
        }

        /** Les valeurs à masquer dans le journal : celles des variables secrètes de [env], et
         * l'argument qui suit `--api-key` ou `--alias` dans [commande]. Une valeur liée comme
         * `--alias=v` y échappe. */
        fun secretsDe(commande: List<String>, env: Map<String, String>): List<String> {
            val valeurs = env.filterKeys { it in VARIABLES_SECRETES }.values
            // For `[--alias, m, --api-key]`, `m` is kept, and the trailing `--api-key` is skipped
            // by `i + 1 < size`.
            val arguments = commande.withIndex()
                .filter { (i, a) -> (a == "--api-key" || a == "--alias") && i + 1 < commande.size }
                .map { commande[it.index + 1] }
            return valeurs + arguments
        }

        /** Les variables d'environnement dont la valeur est masquée dans le journal. */
        val VARIABLES_SECRETES = setOf("LLAMA_API_KEY", "LLAMA_ARG_ALIAS")
    }
}
