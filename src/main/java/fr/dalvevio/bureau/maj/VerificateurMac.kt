/*
 * Runs three external checks in a fixed order on the absolute path and stops at the first non-zero
 * exit code. The returned SecurityException pairs that step's reason with the end of its output.
 * Only when all three exit with 0 is the file accepted.
 */
package fr.dalvevio.bureau.maj

import java.io.File

/**
 * Mac uniquement : signature Apple au Team ID [EQUIPE], identifiant [IDENTIFIANT], type
 * « Developer ID » — l'exigence passée à `codesign -R` exprime les trois ensemble. Gatekeeper
 * contrôle la notarisation. Les échecs remontent comme failure typées en français.
 *
 * [executer] enveloppe les processus système (`codesign`, `spctl`) pour rester remplaçable en
 * test.
 */
class VerificateurMac(
    private val executer: (List<String>) -> Pair<Int, String> = { commande -> executerCommande(commande) }
) : Verificateur {

    override fun verifier(fichier: File): Result<Unit> {
        val app = fichier.absolutePath
        val etapes = listOf(
            listOf(CODESIGN, "--verify", "--deep", "--strict", "--verbose=2", app) to
                "signature absente ou invalide",
            listOf(CODESIGN, "--verify", "--deep", "--strict", "-R=$EXIGENCE", app) to
                "signée par une autre équipe que $EQUIPE",
            listOf(SPCTL, "-a", "-t", "exec", "-vv", app) to
                "refusée par Gatekeeper (notarisation)"
        )
        // The plain signature check comes first, so an unsigned bundle is reported as unsigned
        // rather than as signed by the wrong team.
        for ((commande, raison) in etapes) {
            // With the default executer, a timeout or launch failure yields -1, which also rejects
            // the file.
            val (code, sortie) = executer(commande)
            if (code != 0) {
                // Trimming drops trailing blank lines, so the last line carries the tool's final
                // message, capped at 200 characters; empty output gives "()".
                val s = sortie.trim().lines().lastOrNull().orEmpty().take(200)
                return Result.failure(SecurityException("Mise à jour refusée : $raison ($s)"))
            }
        }
        return Result.success(Unit)
    }

    companion object {
        const val EQUIPE = "93YLVBM2JY"
        const val IDENTIFIANT = "fr.dalvevio.bureau"
        /**
         * The three clauses are joined by "and", so codesign accepts only if every clause holds.
         */
        const val EXIGENCE = "anchor apple generic and " +
            "identifier \"$IDENTIFIANT\" and " +
            "certificate leaf[field.1.2.840.113635.100.6.1.13] exists and " +
            "certificate leaf[subject.OU] = \"$EQUIPE\""
        const val CODESIGN = "/usr/bin/codesign"
        const val SPCTL = "/usr/sbin/spctl"
    }
}
