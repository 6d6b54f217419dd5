/*
 * Resolves the data folders: an absolute `DALVEVIO_DONNEES` takes precedence, otherwise the folder
 * depends on the system enum. The models folder always sits under the root.
 */
package fr.dalvevio.bureau

import fr.dalvevio.coeur.MiseAJourBureau
import java.io.File

/** Dossiers du bureau. Seul le dossier de travail dépend de l'OS (Application Support sur Mac,
 * %LOCALAPPDATA% sous Windows) ; les modèles vivent dedans. */
object Dossiers {
    /** Racine du dossier de travail pour le système donné. Une variable `DALVEVIO_DONNEES` absolue
     * la remplace ; une valeur vide ou relative est ignorée. */
    fun racine(s: MiseAJourBureau.Systeme, maison: String, env: Map<String, String>): File {
        val r = env["DALVEVIO_DONNEES"]?.trim()
        // The trimmed value is the one used, so surrounding spaces never make a path relative.
        if (!r.isNullOrEmpty() && File(r).isAbsolute) return File(r)
        return systeme(s, maison, env)
    }

    private fun systeme(s: MiseAJourBureau.Systeme, maison: String, env: Map<String, String>): File = when (s) {
        MiseAJourBureau.Systeme.MAC_ARM64 -> File(maison, "Library/Application Support/Dalvevio")
        // If LOCALAPPDATA is missing or blank, maison/AppData/Local is used. Either way "Dalvevio" is
        // appended.
        MiseAJourBureau.Systeme.WINDOWS_X64 -> File(env["LOCALAPPDATA"].orEmpty().ifBlank { File(maison, "AppData/Local").path }, "Dalvevio")
    }

    /** Dossier des modèles sous une [racine]. */
    fun modeles(racine: File): File = File(racine, "modeles")
}
