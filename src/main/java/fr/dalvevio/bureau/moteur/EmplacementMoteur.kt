/*
 * Builds an ordered list of candidate folders for the prebuilt text server, then picks the first
 * one that holds a usable server. dossiers only assembles paths and never touches the disk.
 * trouver checks them in the order dossiers returns, so that order is the preference order.
 */
package fr.dalvevio.bureau.moteur

import java.io.File

/**
 * Où trouver le moteur de texte précompilé.
 *
 * Le dossier des ressources est relayé dans la propriété `dalvevio.moteur.dossier`.
 * Pour un lancement de développement, les sorties du dépôt servent de repli :
 * seule une version valable l'emporte.
 */
object EmplacementMoteur {
    /** Propriété portant le dossier des ressources. */
    const val PROPRIETE = "dalvevio.moteur.dossier"

    /** Ressources du paquet macOS installé. */
    const val APP_MAC = "/Applications/Dalvevio.app/Contents/app/resources"

    /**
     * Les dossiers où chercher, par préférence : d'abord le dossier des
     * ressources s'il est renseigné ; puis, au développement seulement,
     * l'override de test, les sorties précompilées du dépôt et, sur macOS,
     * le paquet installé.
     */
    fun dossiers(
        ressources: String?,
        developpement: Boolean,
        dossierDev: String?,
        ici: File,
        windows: Boolean,
    ): List<File> {
        // The same platform subfolder name is used by both repository build paths below.
        val sous = if (windows) "windows-x64" else "macos-arm64"
        return buildList {
            // A null or blank property adds no entry, so it is never tried as a path.
            ressources?.takeIf { it.isNotBlank() }?.let { add(File(it)) }
            // Outside development only the resource folder can appear, so a blank property gives
            // an empty list and trouver returns null.
            if (developpement) {
                dossierDev?.takeIf { it.isNotBlank() }?.let { add(File(it)) }
                // The repository root and its bureau subfolder are both tried relative to ici,
                // e.g. ici/build/moteur/macos-arm64 then ici/bureau/build/moteur/macos-arm64.
                add(File(ici, "build/moteur/$sous"))
                add(File(ici, "bureau/build/moteur/$sous"))
                // The installed macOS bundle comes last, so any repository build found earlier
                // wins over it.
                if (!windows) add(File(APP_MAC))
            }
        }
    }

    /**
     * Le premier dossier présentant un moteur valable, s'il y en a un.
     * Sur macOS, le veilleur doit accompagner le moteur pour valider ;
     * Windows n'utilise pas de veilleur.
     */
    fun trouver(
        dossiers: List<File>,
        windows: Boolean,
    ): File? {
        val nom = if (windows) "llama-server.exe" else "llama-server"
        // Candidates are checked in list order, stopping at the first match. A folder qualifies
        // only if the server is an executable regular file and, on macOS, veilleur.sh sits beside
        // it. The match is returned as an absolute path.
        return dossiers
            .map { File(it, nom) }
            .firstOrNull { serveur ->
                serveur.isFile &&
                    serveur.canExecute() &&
                    (windows || File(serveur.parentFile, "veilleur.sh").isFile)
            }?.absoluteFile
    }
}
